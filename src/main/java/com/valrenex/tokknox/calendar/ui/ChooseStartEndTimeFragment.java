/*
 * Shows a start and an end date-time as four tappable text views inside a layout chosen by the
 * caller. Each view opens a date or time picker, and warning views are shown while the end is not
 * after the start. newInstance puts the layout id, both times as epoch milliseconds and the
 * selection flag into the arguments. onCreate loads them, or the saved state, into startTime and
 * endTime, and onCreateView wires the pickers and draws the values. Picker results go through
 * private setters that redraw and notify the listener, while the public setters update silently.
 * The layout must contain views with the ids startDate, startTime, endDate, endTime,
 * startTimeWarning and endTimeWarning.
 */
package com.valrenex.tokknox.calendar.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.doomonafireball.betterpickers.calendardatepicker.CalendarDatePickerDialog;
import com.doomonafireball.betterpickers.radialtimepicker.RadialTimePickerDialog;
import com.valrenex.tokknox.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ChooseStartEndTimeFragment extends Fragment {
    /**
     * These keys are used for both the arguments and the saved state, so onCreate reads either
     * source in the same way.
     */
    private static final String ARGS_LAYOUT_RES_ID = "ChooseStartEndTimeFrag.LayoutResId";

    private static final String ARGS_START_TIME = "ChooseStartEndTimeFrag.StartTime";

    private static final String ARGS_END_TIME = "ChooseStartEndTimeFrag.EndTime";

    private static final String ARGS_SELECTION_ENABLED = "ChooseStartEndTimeFrag.SelectionEnabled";

    /**
     * Called only for values picked in the pickers, not for the public setters, and handed the
     * fragment's own Calendar instance.
     */
    public interface OnTimeChangedListener {
        void onStartTimeChanged(final ChooseStartEndTimeFragment fragment, final Calendar time);

        void onEndTimeChanged(final ChooseStartEndTimeFragment fragment, final Calendar time);
    }

    /**
     * Only the instant of each Calendar is stored, as milliseconds, so neither object is kept and
     * its time zone is not saved. Null times are rejected here, before onCreate would fail on them
     * later.
     */
    public static ChooseStartEndTimeFragment newInstance(final int layoutResId,
                                                         Calendar startTime,
                                                         Calendar endTime,
                                                         boolean  selectionEnabled,
                                                         final OnTimeChangedListener listener) {
        if (startTime == null) throw new IllegalArgumentException("Start time must not be null");
        if (endTime == null) throw new IllegalArgumentException("End time must not be null");

        Bundle args = new Bundle();
        args.putInt(ARGS_LAYOUT_RES_ID, layoutResId);
        args.putBoolean(ARGS_SELECTION_ENABLED, selectionEnabled);
        args.putLong(ARGS_START_TIME, startTime.getTimeInMillis());
        args.putLong(ARGS_END_TIME, endTime.getTimeInMillis());

        ChooseStartEndTimeFragment frag = new ChooseStartEndTimeFragment();
        frag.setArguments(args);
        // The listener lives in a plain field, not in the arguments, so after the fragment is
        // recreated onCreate takes it again from the parent fragment or activity implementing it.
        frag.listener = listener;
        return frag;
    }

    private int layoutResId;

    /**
     * onCreate overwrites the instant of this instance; the setters later replace it with new
     * objects.
     */
    private Calendar startTime = Calendar.getInstance();

    private Calendar endTime = Calendar.getInstance();

    /**
     * The three formats are created lazily in the update methods because they need the activity,
     * which is not available at construction.
     */
    private DateFormat dateFormat;

    /**
     * The pattern "E " gives the short weekday name plus a space, which is put in front of the
     * medium date.
     */
    private SimpleDateFormat dayOfWeekFormat;

    private DateFormat timeFormat;

    private TextView startDateBtn;

    private TextView startTimeBtn;

    private TextView endDateBtn;

    private TextView endTimeBtn;

    private View startTimeWarning;

    private View endTimeWarning;

    private OnTimeChangedListener listener;

    /**
     * Mirrors the enabled state of the four buttons so it can be saved and applied again after
     * recreation.
     */
    private boolean selectionEnabled = true;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The parent fragment is checked before the activity; if neither implements the interface,
        // picked values are not reported.
        if (this.listener == null && savedInstanceState != null) {
            if (getParentFragment() instanceof OnTimeChangedListener) this.listener = (OnTimeChangedListener) getParentFragment();
            else if (getActivity() instanceof OnTimeChangedListener) this.listener = (OnTimeChangedListener) getActivity();
        }

        // -1 means absent; any stored value replaces it, and the checks below turn a missing one
        // into an exception.
        long startTimeMs = -1;
        long endTimeMs   = -1;
        // A fresh creation reads the arguments; after recreation the saved state holds the times,
        // which may have been changed by the user since creation.
        if (savedInstanceState == null) {
            Bundle args = getArguments();
            if (args != null) {
                this.layoutResId = args.getInt(ARGS_LAYOUT_RES_ID, -1);
                startTimeMs      = args.getLong(ARGS_START_TIME, -1);
                endTimeMs        = args.getLong(ARGS_END_TIME, -1);
            }
        }
        else {
            this.layoutResId = savedInstanceState.getInt(ARGS_LAYOUT_RES_ID, -1);
            startTimeMs      = savedInstanceState.getLong(ARGS_START_TIME, -1);
            endTimeMs        = savedInstanceState.getLong(ARGS_END_TIME, -1);
        }

        // Fails in onCreate instead of during inflation, with a message naming the missing value.
        if (-1 == this.layoutResId) throw new IllegalArgumentException("Layout resource ID is not found in fragment arguments or saved instance state");

        if (-1 == startTimeMs) throw new IllegalArgumentException("Start time is not found in fragment arguments or saved instance state");
        // setTimeInMillis keeps the existing Calendar and its default time zone and changes only
        // the instant.
        this.startTime.setTimeInMillis(startTimeMs);

        if (-1 == endTimeMs) throw new IllegalArgumentException("End time is not found in fragment arguments or saved instance state");
        this.endTime.setTimeInMillis(endTimeMs);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View layout = inflater.inflate(this.layoutResId, container, false);

        this.startDateBtn = (TextView) layout.findViewById(R.id.startDate);
        this.startDateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(new CalendarDatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(CalendarDatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
                        // A copy of the start time is edited so hour and minute stay the same and
                        // only the date changes: 14:30 on 3 March with 10 May picked gives 14:30
                        // on 10 May. The picker's month goes straight into Calendar.set and uses
                        // the same zero-based month it was preset with.
                        Calendar newDate = Calendar.getInstance();
                        newDate.setTimeInMillis(startTime.getTimeInMillis());
                        newDate.set(year, monthOfYear, dayOfMonth);
                        setStartTime(newDate, true);
                    }
                }, startTime);
            }
        });

        this.startTimeBtn = (TextView) layout.findViewById(R.id.startTime);
        this.startTimeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker(new RadialTimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(RadialTimePickerDialog dialog, int hourOfDay, int minute) {
                        // Only hour and minute are replaced, so the date, seconds and milliseconds
                        // come from the old start time.
                        Calendar newDate = Calendar.getInstance();
                        newDate.setTimeInMillis(startTime.getTimeInMillis());
                        newDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        newDate.set(Calendar.MINUTE, minute);
                        setStartTime(newDate, true);
                    }
                }, startTime);
            }
        });

        this.endDateBtn = (TextView) layout.findViewById(R.id.endDate);
        this.endDateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(new CalendarDatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(CalendarDatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
                        // Same as the start date: keeps the end's time of day and replaces only
                        // its date.
                        Calendar newDate = Calendar.getInstance();
                        newDate.setTimeInMillis(endTime.getTimeInMillis());
                        newDate.set(year, monthOfYear, dayOfMonth);
                        setEndTime(newDate, true);
                    }
                }, endTime);
            }
        });

        this.endTimeBtn = (TextView) layout.findViewById(R.id.endTime);
        this.endTimeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker(new RadialTimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(final RadialTimePickerDialog dialog, final int hourOfDay, final int minute) {
                        // Keeps the end's date, seconds and milliseconds and replaces only hour
                        // and minute.
                        Calendar newDate = Calendar.getInstance();
                        newDate.setTimeInMillis(endTime.getTimeInMillis());
                        newDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        newDate.set(Calendar.MINUTE, minute);
                        setEndTime(newDate, true);
                    }
                }, endTime);
            }
        });

        this.startTimeWarning = layout.findViewById(R.id.startTimeWarning);
        this.endTimeWarning = layout.findViewById(R.id.endTimeWarning);

        updateStartTimeView();
        updateEndTimeView();
        updateWarningViews();

        // Views do not restore their enabled state, so it is applied on every creation, from the
        // saved state after recreation.
        Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();
        if (args != null) {
            // Defaults to enabled when the flag is absent.
            setSelectionEnabled(args.getBoolean(ARGS_SELECTION_ENABLED, true));
        }
        else {
            setSelectionEnabled(true);
        }
        return layout;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The layout id is saved as well because onCreate reads every value from the saved state
        // after recreation, not from the arguments.
        outState.putInt(ARGS_LAYOUT_RES_ID, this.layoutResId);
        outState.putLong(ARGS_START_TIME, this.startTime.getTimeInMillis());
        outState.putBoolean(ARGS_SELECTION_ENABLED, this.selectionEnabled);
        outState.putLong(ARGS_END_TIME, this.endTime.getTimeInMillis());
    }

    /**
     * The picker opens on the year, month and day of the preset Calendar.
     */
    private void showDatePicker(final CalendarDatePickerDialog.OnDateSetListener listener, final Calendar preset) {
        final CalendarDatePickerDialog dialog = CalendarDatePickerDialog.newInstance(
                listener,
                preset.get(Calendar.YEAR),
                preset.get(Calendar.MONTH),
                preset.get(Calendar.DAY_OF_MONTH)
        );
        dialog.show(getFragmentManager(), "DatePickerDialog");
    }

    /**
     * The picker opens on the preset's hour and minute; the final argument asks for 24-hour mode.
     */
    private void showTimePicker(final RadialTimePickerDialog.OnTimeSetListener listener, final Calendar preset) {
        RadialTimePickerDialog dialog = RadialTimePickerDialog.newInstance(
                listener,
                preset.get(Calendar.HOUR_OF_DAY),
                preset.get(Calendar.MINUTE),
                true
        );
        dialog.show(getFragmentManager(), "TimePickerDialog");
    }

    private void updateStartTimeView() {
        // The medium date format follows the user's locale and date settings.
        if (this.dateFormat == null) this.dateFormat = android.text.format.DateFormat.getMediumDateFormat(getActivity());
        if (this.dayOfWeekFormat == null) this.dayOfWeekFormat = new SimpleDateFormat("E ", Locale.getDefault());
        Date d = this.startTime.getTime();
        this.startDateBtn.setText(this.dayOfWeekFormat.format(d) + this.dateFormat.format(d));

        // The time format follows the device's 12- or 24-hour setting.
        if (this.timeFormat == null) this.timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
        this.startTimeBtn.setText(this.timeFormat.format(this.startTime.getTime()));

        // Validity depends on both ends, so the warnings are recomputed after every change to
        // either one.
        updateWarningViews();
    }

    private void updateEndTimeView() {
        if (this.dateFormat == null) this.dateFormat = android.text.format.DateFormat.getMediumDateFormat(getActivity());
        if (this.dayOfWeekFormat == null) this.dayOfWeekFormat = new SimpleDateFormat("E ", Locale.getDefault());
        Date d = this.endTime.getTime();
        this.endDateBtn.setText(this.dayOfWeekFormat.format(d) + this.dateFormat.format(d));

        if (this.timeFormat == null) this.timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
        this.endTimeBtn.setText(this.timeFormat.format(this.endTime.getTime()));

        updateWarningViews();
    }

    private void updateWarningViews() {
        // after() is strict, so equal start and end count as invalid: both at 10:00 shows the
        // warnings.
        boolean valid = this.endTime.after(this.startTime);
        // INVISIBLE keeps the warnings' layout space, so the views do not shift when they toggle.
        this.startTimeWarning.setVisibility(valid ? View.INVISIBLE : View.VISIBLE);
        this.endTimeWarning.setVisibility(valid ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * For callers; does not notify the listener, so a value set from outside is not echoed back.
     * The caller's Calendar is stored by reference, and the fragment's views must already exist
     * because the method redraws them.
     */
    public void setStartTime(Calendar date) {
        if (date == null) throw new IllegalArgumentException("Time must not be null");
        setStartTime(date, false);
    }

    /**
     * Assigns first and redraws next, so the warnings compare the new value; the listener is
     * called last, with the stored object.
     */
    private void setStartTime(Calendar date, boolean notifyListener) {
        this.startTime = date;
        updateStartTimeView();

        if (notifyListener && this.listener != null) {
            this.listener.onStartTimeChanged(this, this.startTime);
        }
    }

    /**
     * Like setStartTime: no notification, the Calendar is kept by reference, and the views must
     * already exist.
     */
    public void setEndTime(Calendar date) {
        if (date == null) throw new IllegalArgumentException("Time must not be null");
        setEndTime(date, false);
    }

    private void setEndTime(Calendar date, boolean notifyListener) {
        this.endTime = date;
        updateEndTimeView();

        if (notifyListener && this.listener != null) {
            this.listener.onEndTimeChanged(this, this.endTime);
        }
    }

    /**
     * Writes to the views, so it needs onCreateView to have run. Disabling hides both warnings
     * whatever the times are; enabling recomputes them.
     */
    public void setSelectionEnabled(final boolean enabled) {
        selectionEnabled = enabled;
        startDateBtn.setEnabled(enabled);
        startTimeBtn.setEnabled(enabled);
        endDateBtn.setEnabled(enabled);
        endTimeBtn.setEnabled(enabled);

        if (enabled) {
            updateWarningViews();
        }
        else {
            startTimeWarning.setVisibility(View.INVISIBLE);
            endTimeWarning.setVisibility(View.INVISIBLE);
        }
    }
}
