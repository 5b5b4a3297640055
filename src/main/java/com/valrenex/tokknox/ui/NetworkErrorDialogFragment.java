package com.valrenex.tokknox.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import java.util.List;

import com.valrenex.tokknox.R;

/**
 * Creates a dialog that asks the user whether she wants to fix
 * the network configuration.
 * 
 */
@SuppressWarnings("WeakerAccess")
public class NetworkErrorDialogFragment extends DialogFragment {
  
  //<editor-fold desc="Lifecycle Methods">
  
  @Override
  public @NonNull Dialog onCreateDialog(final Bundle savedInstanceState) {
    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    
    /*
     * Tell the user about the error and give a shortcut to the settings.
     * Whether the device is actually connected to a network is not checked.
     */
    
    // Check whether an application can handle 
    // Settings.ACTION_SETTINGS intent.
    final Intent startSettings = new Intent(Settings.ACTION_SETTINGS);    
    PackageManager manager = getActivity().getPackageManager();
    List<ResolveInfo> infos = manager.queryIntentActivities(
        startSettings, 0 /* default flags */);
    
    // The settings button is offered only when some activity resolves the intent. Otherwise
    // startActivity would throw ActivityNotFoundException.
    final boolean canResolve = infos.size() > 0;

    builder.setTitle(R.string.dialog_network_error_title)
      .setMessage(R.string.dialog_network_error_message);
    
    if (canResolve) {
      builder.setPositiveButton(
          R.string.dialog_network_error_positive_button, 
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // This starts from the activity that currently hosts the dialog.
              getActivity().startActivity(startSettings);
            }
          })
          .setNegativeButton(android.R.string.cancel, null);
    }
    else {
      // With no settings screen available, the dialog only acknowledges the error.
      builder.setPositiveButton(android.R.string.ok, null);
    }
        
    return builder.create();
  }
  
  //</editor-fold>
}
