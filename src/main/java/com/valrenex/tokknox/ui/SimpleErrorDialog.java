package com.valrenex.tokknox.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.valrenex.tokknox.R;

/**
 * A simple error dialog for displaying some error 
 * messages to the user.
 */
@SuppressWarnings("WeakerAccess")
public class SimpleErrorDialog extends DialogFragment {
  private static final String ERR_MSG_STATE_KEY =
      "com.valrenex.rapntokapp.ui.SimpleErrorDialog.ERR_MSG_STATE_KEY";
  
  private static final String ERR_MSG_ID_STATE_KEY =
      "com.valrenex.rapntokapp.ui.SimpleErrorDialog.ERR_MSG_ID_STATE_KEY";
  
  private static final String TITLE_MSG_STATE_KEY =
      "com.valrenex.rapntokapp.ui.SimpleErrorDialog.TITLE_MSG_STATE_KEY";
  
  private static final String TITLE_MSG_ID_STATE_KEY =
      "com.valrenex.rapntokapp.ui.SimpleErrorDialog.TITLE_MSG_ID_STATE_KEY";

  /**
   * Listener interface for being notified of the fact
   * that the user has dismissed this dialog and accepted 
   * the error.
   */
  public interface DismissalListener {
	 /**
	  * @param dlg the dialog that was showing the error and 
	  * 	has now been dismissed
	  */
	 void onDismiss(DialogFragment dlg);
  }
  
  //<editor-fold desc="State Members">

  /** Id of the error message */
  private int errMsgId;

  /** The string version of the same as above */
  private String errMsg;

  /**
   * Id of the possibly extra title message that will be shown along the
   * error message.
   */
  private int titleMsgId;

  /** The string version of the same as above */
  private String titleMsg;

  private DismissalListener listener;
  
  //</editor-fold>

  //<editor-fold desc="Constructors and Factory Helpers">
  
  /** Creates a new dialog with the given error message ID */
  public static SimpleErrorDialog newInstance(final int errMsgId) {
    final SimpleErrorDialog dialog = new SimpleErrorDialog();
    final Bundle args = new Bundle();
    args.putInt(ERR_MSG_ID_STATE_KEY, errMsgId);
    dialog.setArguments(args);

    return dialog;
  }
  
  /** Creates a new dialog with the given title and error message IDs */
  public static SimpleErrorDialog newInstance(
      final int titleMsgId, final int errMsgId) {
    final SimpleErrorDialog dialog = new SimpleErrorDialog();
    final Bundle args = new Bundle();
    args.putInt(TITLE_MSG_ID_STATE_KEY, titleMsgId);
    args.putInt(ERR_MSG_ID_STATE_KEY, errMsgId);
    dialog.setArguments(args);
    return dialog;
  }

  /** Creates a new dialog with the given error message */
  public static SimpleErrorDialog newInstance(final String errMsg) {
    if (null == errMsg) {
      throw new IllegalArgumentException("Must supply an error message");
    }    
    final SimpleErrorDialog dialog = new SimpleErrorDialog();
    final Bundle args = new Bundle();
    args.putString(ERR_MSG_STATE_KEY, errMsg);
    dialog.setArguments(args);
    return dialog;
  }
  
  /** Creates a new dialog with the given title and error message */
  public static SimpleErrorDialog newInstance(
      final String title, final String errMsg) {

    if (null == title) {
      throw new IllegalArgumentException("Must supply a title message");
    }
    if (null == errMsg) {
      throw new IllegalArgumentException("Must supply an error message");
    }
    
    final SimpleErrorDialog dialog = new SimpleErrorDialog();
    final Bundle args = new Bundle();
    args.putString(TITLE_MSG_STATE_KEY, title);
    args.putString(ERR_MSG_STATE_KEY, errMsg);
    dialog.setArguments(args);
    return dialog;
  }
  
  //</editor-fold>

  /** Sets the default title and error message */
  public SimpleErrorDialog() {
    // These are the defaults. bindState replaces them only with non-zero IDs, so a factory that
    // omits the title still shows this title.
    titleMsgId = R.string.dialog_simple_error_title;
    errMsgId = R.string.dialog_simple_error_message_unknown_error;
  }
  
  //<editor-fold desc="Properties">

  /** 
   * @return the error message resource ID
   */
  public int getErrorMessageResourceId() { return errMsgId; }
  
  //</editor-fold>
  
  //<editor-fold desc="Domain object overrides/lifecycle callbacks">
  
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // The cast below throws ClassCastException unless the hosting activity implements
    // DismissalListener.
    listener = (DismissalListener) activity;
  }
  
  @Override
  public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
    
    // State is bound here rather than in onCreate, so it is read each time the dialog is built.
    if (savedInstanceState != null) {
      // Recreated, e.g. after a configuration change
      bindState(savedInstanceState);
    }
    else {
      // Freshly created: take the state from the arguments
      bindState(getArguments());
    }
    
    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setPositiveButton(R.string.dialog_simple_error_positive_button,
        new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        listener.onDismiss(SimpleErrorDialog.this);
      }
    });

    // A string title takes priority over the title resource ID.
    if (titleMsg != null) {
      builder.setTitle(titleMsg);
    }
    else {
      builder.setTitle(titleMsgId);  
    }

    // A string message takes priority over the message resource ID, matching the order used by
    // bindState's callers.
    if (errMsg != null) {
      builder.setMessage(errMsg);
    }
    else {
      builder.setMessage(errMsgId);
    }
    
    return builder.create();
  }
  
  @Override
  public void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);
    
    // Strings are saved only when set, so a restore without them keeps a null string and falls
    // back to the ID.
    if (errMsg != null) {
      bundle.putString(ERR_MSG_STATE_KEY, errMsg);
    }
    
    bundle.putInt(ERR_MSG_ID_STATE_KEY, errMsgId);
    
    if (titleMsg != null) {
      bundle.putString(TITLE_MSG_STATE_KEY, titleMsg);
    }
    
    bundle.putInt(TITLE_MSG_ID_STATE_KEY, titleMsgId);
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    super.onCancel(dialog);

    // Cancelling the dialog counts as a dismissal too.
    listener.onDismiss(this);
  }
  
  /** Reads the messages from the given bundle, keeping the defaults where absent */
  private void bindState(final Bundle bundle) {
    if (bundle != null) {
      // getInt returns 0 when the key is absent, and 0 keeps the constructor default.
      int rscId = bundle.getInt(ERR_MSG_ID_STATE_KEY);
      if (rscId != 0) {
        errMsgId = rscId;
      }
      
      String msg = bundle.getString(ERR_MSG_STATE_KEY);
      if (msg != null) errMsg = msg;
      
      rscId = bundle.getInt(TITLE_MSG_ID_STATE_KEY);
      if (rscId != 0) {
        titleMsgId = rscId;
      }
      
      msg = bundle.getString(TITLE_MSG_STATE_KEY);
      if (msg != null) titleMsg = msg;
    }
    
    /*
     * The string versions of the title and error messages have priority
     * over the rsc Id equivalents when the dialog is built.
     */
  }

  //</editor-fold>
}
