/*
 * Shows the sign-out choices as a list dialog and passes the picked choice to the host activity
 * through DecisionListener. newInstance stores the title and the settings flag in the arguments.
 * onCreate reads them back from the arguments on first creation, or from the saved state after
 * recreation, and onSaveInstanceState writes them under the same keys. onCreateDialog then builds
 * the list from a string array, with a Cancel button that only dismisses.
 */
package com.valrenex.tokknox.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;

import com.valrenex.tokknox.R;

/**
 * Dialog for confirming user's intent to sign out.
 * 
 */
@SuppressWarnings("WeakerAccess")
public class ConfirmSignOutDialog extends DialogFragment {
  private static final String ARGS_TITLE = "ConfirmSignOutDialog.title";

  /**
   * Both keys are used for the arguments and for the saved state, so onCreate reads either bundle
   * the same way.
   */
  private static final String ARGS_SHOW_SETTINGS = "ArgsKey.showSettings";
  
  /** Callbacks for the choices of the dialog */
  public interface DecisionListener {
    void onSwitchOrganization(ConfirmSignOutDialog dlg);
    
    void onSettings(ConfirmSignOutDialog dlg);
    
    void onSignOut(ConfirmSignOutDialog dlg);
  }
  
  private String title;
  private DecisionListener listener;
  
  private boolean showSettings;

  /**
   *  @param title the optional title of the dialog. If set to a non-null,
   *  then it will be used instead of the default title.
   */
  public static ConfirmSignOutDialog newInstance(final String title, final boolean showSettings) {
    final Bundle args = new Bundle();
    args.putBoolean(ARGS_SHOW_SETTINGS, showSettings);
    // A null title is not stored, so getString later returns null and onCreateDialog falls back to
    // the default title.
    if (title != null) {
      args.putString(ARGS_TITLE, title);  
    }    
    
    ConfirmSignOutDialog dialog = new ConfirmSignOutDialog();
    dialog.setArguments(args);
    return dialog;
  }
  
  //<editor-fold desc="Lifecycle Methods">
  
  @Override
  public void onAttach(final Activity activity) {
    super.onAttach(activity);
    
    // The host activity must implement DecisionListener; otherwise this cast throws
    // ClassCastException during attach.
    listener = (DecisionListener) activity;
  }
  
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (null == savedInstanceState) {
      final Bundle args = getArguments();
      if (args != null) {
        title = args.getString(ARGS_TITLE);
        showSettings = args.getBoolean(ARGS_SHOW_SETTINGS);
      }  
    }
    else {
      title = savedInstanceState.getString(ARGS_TITLE);
      showSettings = savedInstanceState.getBoolean(ARGS_SHOW_SETTINGS);
    }
  }
  
  @Override
  public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    
    outState.putString(ARGS_TITLE, title);
    outState.putBoolean(ARGS_SHOW_SETTINGS, showSettings);
  }

  @Override
  public @NonNull Dialog onCreateDialog(final Bundle savedInstanceState) {
    String[] options = getResources().getStringArray(R.array.dialog_sign_out_choices);
    // Without settings the last entry is dropped; with three entries, [0, 1, 2] becomes [0, 1], so
    // index 2, the one mapped to onSettings below, can no longer be clicked.
    if (!showSettings) {
      // Skip Settings option
      int length = options.length;
      String[] filtered = new String[length - 1];
      for (int i = 0; i < length - 1; i++) {
        filtered[i] = options[i];
      }
      options = filtered;
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    // TextUtils.isEmpty treats both null and "" as no title, so either gives the default resource
    // title.
    builder.setTitle(TextUtils.isEmpty(title) ? 
          getResources().getString(R.string.dialog_sign_out_title) : title)
           .setItems(options, new DialogInterface.OnClickListener() {
             @Override
             public void onClick(final DialogInterface dialog, final int which) {
                // The click index is the position in the shown list: 0 switches organization, 1
                // signs out, 2 opens settings.
                if (0 == which) {
                   listener.onSwitchOrganization(ConfirmSignOutDialog.this);
                } 
                else if (1 == which) {
                  listener.onSignOut(ConfirmSignOutDialog.this);
                }
                else if (2 == which) {
                  listener.onSettings(ConfirmSignOutDialog.this);
                }
             }
    }).setNegativeButton(android.R.string.cancel,
        new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialog, final int which) {
        dismiss();
      }
    });
  
    return builder.create();
  }
  
  //</editor-fold>
}
