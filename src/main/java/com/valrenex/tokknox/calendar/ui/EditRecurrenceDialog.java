/*
 * Recurrence picker that reports to the host activity and trims the end-condition choices to the
 * first two, preselecting the second. onAttach registers the activity, which must implement
 * OnRecurrenceSetListener. onViewCreated edits the end spinner's adapter after the superclass has
 * built the view.
 */
package com.valrenex.tokknox.calendar.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.doomonafireball.betterpickers.recurrencepicker.RecurrencePickerDialog;

public class EditRecurrenceDialog extends RecurrencePickerDialog {
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        setOnRecurrenceSetListener((OnRecurrenceSetListener) activity);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Keep only the first two end options
        Spinner endSpinner = (Spinner) view.findViewById(com.doomonafireball.betterpickers.R.id.endSpinner);
        ArrayAdapter<CharSequence> endAdapter = (ArrayAdapter<CharSequence>) endSpinner.getAdapter();
        // With three entries the third is dropped; a list of two or fewer is left alone.
        if (endAdapter.getCount() > 2) {
            CharSequence[] newEndArr = new CharSequence[2];
            for (int i = 0; i < newEndArr.length; i++) {
                newEndArr[i] = endAdapter.getItem(i);
            }
            endAdapter.clear();
            endAdapter.addAll(newEndArr);
        }
        // Runs on every view creation, so the second option is selected again each time, including
        // after recreation.
        endSpinner.setSelection(1);
    }
}
