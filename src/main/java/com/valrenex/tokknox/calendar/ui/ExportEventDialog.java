/*
 * Asks the user to confirm exporting a calendar event, then hands the event back to the hosting
 * activity. The factory packs start, end, summary, description and location into the fragment
 * arguments. onCreate copies them into fields, from the arguments on first creation or from the
 * saved state after recreation. onSaveInstanceState writes the same five keys back so the values
 * survive. When Save is pressed, the activity captured in onAttach receives the dialog itself and
 * reads the event through the getters.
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

public class ExportEventDialog extends DialogFragment {
    /** Keys for retrieving the event details from the fragment arguments and saved state. */
    private static final String ARGS_KEY_SUMMARY = "ExportEventDialog.Summary";
    private static final String ARGS_KEY_DESCRIPTION = "ExportEventDialog.Description";
    private static final String ARGS_KEY_LOCATION = "ExportEventDialog.Location";

    /**
     * Implemented by the hosting activity; onConfirm receives the dialog so the activity can read
     * the event fields through its getters.
     */
    public interface OnConfirmationListener {
        void onConfirm(ExportEventDialog dlg);
    }

    /**
     * Start and end are stored as longs under the same literal keys that onCreate and
     * onSaveInstanceState use, so all three places must stay in step if a key changes.
     */
    public static ExportEventDialog newInstance(long eventStart, long eventEnd, String eventSummary, String eventDescription, String eventLocation ) {
        Bundle args = new Bundle();
        args.putLong("FragArgKeys.Start", eventStart);
        args.putLong("FragArgKeys.End", eventEnd);
        args.putString(ARGS_KEY_SUMMARY, eventSummary);
        args.putString(ARGS_KEY_DESCRIPTION, eventDescription);
        args.putString(ARGS_KEY_LOCATION, eventLocation);
        ExportEventDialog frag = new ExportEventDialog();
        frag.setArguments(args);
        return frag;
    }

    private OnConfirmationListener listener;
    private long start;
    private long end;
    private String summary;
    private String description;
    private String location;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnConfirmationListener, otherwise this cast throws
        // ClassCastException when the dialog attaches.
        listener = (OnConfirmationListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes priority over arguments, so values restored after recreation are used
        // instead of the factory values. A missing start or end reads as -1, and if there are no
        // arguments at all the fields keep their defaults of 0 and null.
        if (null == savedInstanceState) {
            Bundle args = getArguments();
            if (args != null) {
                start = args.getLong("FragArgKeys.Start", -1);
                end = args.getLong("FragArgKeys.End", -1);
                summary = args.getString(ARGS_KEY_SUMMARY);
                description = args.getString(ARGS_KEY_DESCRIPTION);
                location = args.getString(ARGS_KEY_LOCATION);
            }
        } else {
            start = savedInstanceState.getLong("FragArgKeys.Start", -1);
            end = savedInstanceState.getLong("FragArgKeys.End", -1);
            summary = savedInstanceState.getString(ARGS_KEY_SUMMARY);
            description = savedInstanceState.getString(ARGS_KEY_DESCRIPTION);
            location = savedInstanceState.getString(ARGS_KEY_LOCATION);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("FragArgKeys.Start", start);
        outState.putLong("FragArgKeys.End", end);
        outState.putString(ARGS_KEY_SUMMARY, summary);
        outState.putString(ARGS_KEY_DESCRIPTION, description);
        outState.putString(ARGS_KEY_LOCATION, location);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_export_event_title)
               .setMessage(R.string.dialog_export_event_message)
               .setPositiveButton(R.string.button_save, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                       listener.onConfirm(ExportEventDialog.this);
                   }
               })
               .setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    public long getEventStart() {
        return start;
    }

    public long getEventEnd() {
        return end;
    }

    public String getEventSummary() {
        return summary;
    }

    public String getEventDescription() {
        return description;
    }

    public String getEventLocation() {
        return location;
    }
}
