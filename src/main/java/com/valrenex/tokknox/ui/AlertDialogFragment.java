package com.valrenex.tokknox.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

/**
 * A simple alert dialog with a message and a subset of possible buttons,
 * also usable as a base for your custom dialogs.
 * 
 * Your custom dialogs just needs to call the argument setter of
 * this base class in order to function properly.
 *
 */
@SuppressWarnings("WeakerAccess")
public class AlertDialogFragment extends DialogFragment {
  
  /** Listener interface for host objects to interact with */
  public interface OnClickListener {
    /** @param dlg the dialog that shown and to be interacted with */
    void onClick(AlertDialogFragment dlg, int whichBtn);
  }
  
  //<editor-fold desc="Private State/Constants">
  
  private static final String ARGS_KEY_TITLE_RES_ID = "AlertDlgFrag.TitleResId";
  private static final String ARGS_KEY_MSG_RES_ID   = "AlertDlgFrag.MsgResId";
  private static final String ARGS_KEY_POS_BTN_RES_ID = "AlertDlgFrag.PosBtnResId";
  private static final String ARGS_KEY_NEU_BTN_RES_ID = "AlertDlgFrag.NeuBtnResId";
  private static final String ARGS_KEY_NEG_BTN_RES_ID = "AlertDlgFrag.NegBtnResId";

  /** Callback listener for the clients */
  private OnClickListener listener;

  /** The optional dialog title */
  protected int titleResId = -1;
  
  /** The message of the dialog. Mandatory. */
  protected int msgResId = -1;
  
  /** The positive button text resource ID. One of the button should be
   * specified at least */
  protected int posBtnResId = -1;

  /** The neutral button text resource ID. At least one of the button
   * should be specified */
  protected int neuBtnResId = -1;
  
  /** The negative button text resource ID. One of the button should be
   * specified at least. */
  protected int negBtnResId = -1;

  //</editor-fold>
  
  //<editor-fold desc="Static Factory Helpers">
  
  /**
   *  @param titleResId the dialog title resource ID
   *  @param msgResId the dialog message resource ID
   *  @param posBtnResId the positive button text resource ID
   *  @param neuBtnResId the neutral button text resource ID
   *  @param negBtnResId the negative button text resource ID
   *  @return the new instance
   */
  public static AlertDialogFragment newInstance(final int titleResId, 
      final int msgResId,
      final int posBtnResId,
      final int neuBtnResId,
      final int negBtnResId) {
    
    AlertDialogFragment f = new AlertDialogFragment();
    f.setArguments(createArguments(
        titleResId, 
        msgResId, 
        posBtnResId, 
        neuBtnResId,
        negBtnResId));
    return f;
  }
  
  /**
   *  @param titleResId the dialog title resource ID
   *  @param msgResId the dialog message resource ID
   *  @param posBtnResId the positive button text resource ID
   *  @param neuBtnResId the neutral button text resource ID
   *  @param negBtnResId the negative button text resource ID
   *  @return the arguments bundle
   */
  protected static Bundle createArguments(
      final int titleResId, 
      final int msgResId,
      final int posBtnResId,
      final int neuBtnResId,
      final int negBtnResId) {
    
    // The message is mandatory, and resource IDs are positive, so zero or a negative value is
    // rejected here rather than producing a dialog with no message.
    if (msgResId <= 0) {
      throw new IllegalArgumentException(
          "Must supply the dialog message resource ID");
    }
    
    // At least one button must be given, or the dialog would have no way to be answered. A value
    // of zero or less counts as absent.
    if (posBtnResId <= 0 && 
        neuBtnResId <= 0 && 
        negBtnResId <= 0) {
      throw new IllegalArgumentException(
          "Must supply at least one of the positive, " + 
          "neutral or negative button text resource ID");
    }
    
    final Bundle bundle = new Bundle();
    
    // The title is stored even when it is -1, because -1 is the marker that createBuilder skips.
    bundle.putInt(ARGS_KEY_TITLE_RES_ID, titleResId);
    bundle.putInt(ARGS_KEY_MSG_RES_ID, msgResId);
    bundle.putInt(ARGS_KEY_POS_BTN_RES_ID, posBtnResId);
    bundle.putInt(ARGS_KEY_NEU_BTN_RES_ID, neuBtnResId);
    bundle.putInt(ARGS_KEY_NEG_BTN_RES_ID, negBtnResId);
    
    return bundle;
  }
  
  //</editor-fold>

  //<editor-fold desc="Lifecycle Methods">
  
  @Override
  public void onAttach(Activity activity) {
    // The cast below throws ClassCastException unless the hosting activity implements
    // OnClickListener. Every button click is sent to that listener.
    super.onAttach(activity);
    
    // The hosting activity receives the button clicks.
    listener = (OnClickListener) activity;
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // Saved state is preferred over the arguments, so the values saved by onSaveInstanceState win
    // after recreation.
    if (null == savedInstanceState) {
      Bundle args = getArguments();
      
      if (args != null) {
        // The -1 defaults match the "not set" marker tested in createBuilder.
        titleResId = args.getInt(ARGS_KEY_TITLE_RES_ID, -1);
        msgResId = args.getInt(ARGS_KEY_MSG_RES_ID, -1);
        posBtnResId = args.getInt(ARGS_KEY_POS_BTN_RES_ID, -1);
        neuBtnResId = args.getInt(ARGS_KEY_NEU_BTN_RES_ID, -1);
        negBtnResId = args.getInt(ARGS_KEY_NEG_BTN_RES_ID, -1);
      }
    }
    else {
      // These keys are the same ones written by onSaveInstanceState, so restoring mirrors what was
      // saved.
      titleResId = savedInstanceState.getInt(ARGS_KEY_TITLE_RES_ID, -1);
      msgResId = savedInstanceState.getInt(ARGS_KEY_MSG_RES_ID, -1);
      posBtnResId = savedInstanceState.getInt(ARGS_KEY_POS_BTN_RES_ID, -1);
      neuBtnResId = savedInstanceState.getInt(ARGS_KEY_NEU_BTN_RES_ID, -1);
      negBtnResId = savedInstanceState.getInt(ARGS_KEY_NEG_BTN_RES_ID, -1);
    }
  }
  
  @Override
  public @NonNull Dialog onCreateDialog(final Bundle savedInstanceState) {
    return createBuilder(savedInstanceState).create();
  }

  /** Builds the dialog from the resource IDs that are set */
  protected AlertDialog.Builder
      createBuilder(final Bundle savedInstanceState) {
    
    final AlertDialog.Builder builder = 
        new AlertDialog.Builder(getActivity());
    
    // A field of -1 means "not set", so that part of the dialog is left out of the builder; a
    // button of zero or less is absent, as createArguments takes it.
    if (-1 != titleResId) builder.setTitle(titleResId);
    if (-1 != msgResId) builder.setMessage(msgResId);
    
    if (posBtnResId > 0) {
      builder.setPositiveButton(posBtnResId, 
          new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
          // which is the builder's button constant (positive, neutral or negative), not an index.
          // Listeners tell the buttons apart by it.
          listener.onClick(AlertDialogFragment.this, which);
        }
      });
    }
    
    if (neuBtnResId > 0) {
      builder.setNeutralButton(
          neuBtnResId, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
          listener.onClick(AlertDialogFragment.this, which);
        }
      });
    }
    
    if (negBtnResId > 0) {
      builder.setNegativeButton(
          negBtnResId, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
          listener.onClick(AlertDialogFragment.this, which);
        }
      });
    }
    
    return builder;
  }
  
  @Override
  public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    
    // The argument keys are reused, so onCreate can read either bundle the same way. Subclasses
    // extending this state must also save their own fields.
    outState.putInt(ARGS_KEY_TITLE_RES_ID, titleResId);
    outState.putInt(ARGS_KEY_MSG_RES_ID, msgResId);
    outState.putInt(ARGS_KEY_POS_BTN_RES_ID, posBtnResId);
    outState.putInt(ARGS_KEY_NEU_BTN_RES_ID, neuBtnResId);
    outState.putInt(ARGS_KEY_NEG_BTN_RES_ID, negBtnResId);
  }
  
  //</editor-fold>

  //<editor-fold desc="Property Getters">
  
  /** @return the dialog title resource ID */
  public int getTitleResId() { return titleResId; }

  /** @return the dialog message resource ID */
  public int getMsgResId() { return msgResId; }

  /** @return the positive button text resource ID */
  public int getPosBtnResId() { return posBtnResId; }
  
  /** @return the neutral button text resource ID */
  public int getNeuBtnResId() { return neuBtnResId; }
  
  /** @return the negative button text resource ID */
  public int getNegBtnResId() { return negBtnResId; }

  //</editor-fold>
}
