/*
 * Presents recipient names as a multi-choice dialog whose check marks live in a boolean array
 * parallel to the ids and names arrays. OK passes the ids and current selections to the hosting
 * activity, which must implement OnRecipientChosenListener, while Cancel dismisses without
 * reporting.
 */
package com.valrenex.blast.feed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.valrenex.blast.R;

/**
 * A dialog that allows for selecting a list of recipients.
 */
public class ChooseRecipientDialog extends DialogFragment {
    private static final String ARGS_KEY_IDS = "ArgsKeys.ids";
    private static final String ARGS_KEY_NAMES = "ArgsKeys.names";
    /**
     * The same key holds the initial selections in the arguments and the edited selections in
     * saved state.
     */
    private static final String ARGS_KEY_SELECTIONS = "ArgsKeys.selections";

    public interface OnRecipientChosenListener {
        void onRecipientChosen(@NonNull ChooseRecipientDialog self, @NonNull String[] ids,
                               @NonNull boolean[] selections);
    }

    private OnRecipientChosenListener onRecipientChosenListener;

    public static ChooseRecipientDialog newInstance(@NonNull String[] names,
                                                    @NonNull String[] ids,
                                                    @NonNull boolean[] selections) {
        Bundle args = new Bundle();
        args.putStringArray(ARGS_KEY_NAMES, names);
        args.putStringArray(ARGS_KEY_IDS, ids);
        args.putBooleanArray(ARGS_KEY_SELECTIONS, selections);

        ChooseRecipientDialog dialog = new ChooseRecipientDialog();
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the hosting activity does not implement the listener
        // interface.
        onRecipientChosenListener = (OnRecipientChosenListener) activity;
    }

    @Override
    public void onDetach() {
        onRecipientChosenListener = null;
        super.onDetach();
    }

    private String[] names;
    private String[] ids;
    private boolean[] selections;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            names = args.getStringArray(ARGS_KEY_NAMES);
            ids = args.getStringArray(ARGS_KEY_IDS);
            selections = args.getBooleanArray(ARGS_KEY_SELECTIONS);
        }

        // Saved selections replace those from the arguments, so ticks made before recreation
        // survive it.
        if (savedInstanceState != null) {
            selections = savedInstanceState.getBooleanArray(ARGS_KEY_SELECTIONS);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBooleanArray(ARGS_KEY_SELECTIONS, selections);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        return builder.setTitle(R.string.dialog_choose_recipient_title)
                .setMultiChoiceItems(names, selections, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        selections[which] = isChecked;
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The live selections array is passed, not a copy, indexed like ids.
                        onRecipientChosenListener.onRecipientChosen(ChooseRecipientDialog.this,
                                ids, selections);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

}
