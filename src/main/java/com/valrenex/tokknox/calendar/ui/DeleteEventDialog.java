/*
 * Asks the user to confirm deleting an event and, for a recurring event, offers a second choice
 * covering this and all future occurrences. The answer goes to the host activity's
 * OnConfirmationListener as a delete mode, and Cancel produces no callback. The recurring flag set
 * by newInstance lives in a plain field, is written to the saved state and is read back in
 * onCreateDialog.
 */
package com.valrenex.tokknox.calendar.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.valrenex.tokknox.R;

public class DeleteEventDialog extends DialogFragment implements DialogInterface.OnClickListener {
    private static final String STATE_KEY_RECURRING = "DeleteEventDialog.recurring";

    public interface OnConfirmationListener {
        /**
         * Mode values passed to onConfirmation; fields of an interface are implicitly public,
         * static and final.
         */
        final int DELETE_MODE_SINGLE = 0;

        final int DELETE_MODE_THIS_AND_ALL_FUTURE = 1;

        void onConfirmation(final DeleteEventDialog dialog, final int deleteMode);
    }

    /**
     * Plain form; the recurring field keeps its default of false.
     */
    public static DeleteEventDialog newInstance() {
        return new DeleteEventDialog();
    }

    public static DeleteEventDialog newInstance(final boolean recurring) {
        DeleteEventDialog dialog = new DeleteEventDialog();
        // Kept in a field rather than the arguments, so it survives recreation only through
        // onSaveInstanceState.
        dialog.recurring = recurring;
        return dialog;
    }

    private boolean recurring;

    private OnConfirmationListener listener;

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement the listener.
        listener = (OnConfirmationListener)activity;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_KEY_RECURRING, this.recurring);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Restored before the builder runs because the buttons shown depend on the flag.
        if (savedInstanceState != null) {
            this.recurring = savedInstanceState.getBoolean(STATE_KEY_RECURRING);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Recurring form: the positive button deletes one occurrence and the neutral button
        // deletes this and all future ones.
        if (this.recurring) {
            builder.setTitle(R.string.dialog_delete_recurring_event_title)
                   .setMessage(R.string.dialog_delete_recurring_event_messsage)
                   .setPositiveButton(R.string.dialog_delete_recurring_event_positive_button, this)
                   .setNeutralButton(R.string.dialog_delete_recurring_event_neutral_button, this)
                   .setNegativeButton(android.R.string.cancel, this);
        }
        else {
            builder.setTitle(R.string.dialog_delete_single_event_title)
                   .setMessage(R.string.dialog_delete_single_event_message)
                   .setPositiveButton(R.string.dialog_delete_single_event_positive_button, this)
                   .setNegativeButton(android.R.string.cancel, this);
        }

        return builder.create();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////
    // Implementation of DialogInterface.OnClickListener
    //////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // Positive means a single deletion in both forms. Neutral counts only when recurring, and
        // any other button, Cancel included, sends nothing.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            listener.onConfirmation(this, OnConfirmationListener.DELETE_MODE_SINGLE);
        }
        else if (which == DialogInterface.BUTTON_NEUTRAL && this.recurring) {
            listener.onConfirmation(this, OnConfirmationListener.DELETE_MODE_THIS_AND_ALL_FUTURE);
        }
    }
}
