/*
 * Keeps the event's values in fields, seeded from the arguments or, after recreation, from the
 * saved state, which onSaveInstanceState writes under the same keys so one read path serves both.
 * The start-end child reports time changes through the OnTimeChangedListener callbacks, while the
 * public setters change the other fields and redraw. A SpiceManager paired with onStart and onStop
 * carries the creation request, whose outcome shows an error or reaches the host's
 * OnActionListener. Title, calendar ID and calendar name come only from the arguments and never
 * change here.
 */
package com.valrenex.tokknox.calendar;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.doomonafireball.betterpickers.recurrencepicker.EventRecurrence;
import com.doomonafireball.betterpickers.recurrencepicker.EventRecurrenceFormatter;
import com.doomonafireball.betterpickers.recurrencepicker.RecurrencePickerDialog;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.valrenex.tokknox.R;
import com.valrenex.tokknox.calendar.model.Event;
import com.valrenex.tokknox.calendar.robospice.CalendarApiService;
import com.valrenex.tokknox.calendar.robospice.request.NewEventRequest;
import com.valrenex.tokknox.calendar.ui.ChooseColorDialog;
import com.valrenex.tokknox.calendar.ui.ChooseStartEndTimeFragment;
import com.valrenex.tokknox.calendar.ui.EditRecurrenceDialog;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.util.Calendar;

import org.joda.time.DateTime;

/**
 * Details step of a new event in NewEventActivity: start and end (ChooseStartEndTimeFragment),
 * recurrence (EditRecurrenceDialog), color (ChooseColorDialog), location and sub-location (chosen
 * in an AutoSavedStringsFragment step). The dialogs answer the host activity, which hands the
 * values on through the setters. Saving refuses an end that is not after the start, creates the
 * event on the server and reports ACTION_SAVED with the created Event.
 */
public class NewEventDetailsFragment extends Fragment implements ChooseStartEndTimeFragment.OnTimeChangedListener {

    /**
     * Implemented by the host activity; onAttach casts the activity to it, so a host without it
     * fails with a ClassCastException at attach.
     */
    public interface OnActionListener {
        void onAction(NewEventDetailsFragment fragment, int action, Object data);
    }

    /** The event was saved; the data is the Event as the server keeps it. */
    public static final int ACTION_SAVED = 0;

    private static final String TAG = "NewEventDetailsFrag";

    private static final String KEY_PREFIX = "com.valrenex.tokknox.calendar.NewEventDetailsFragment.";

    private static final String ARGS_KEY_TITLE = KEY_PREFIX + "title";
    private static final String ARGS_KEY_CALENDAR_ID = KEY_PREFIX + "calendarId";
    private static final String ARGS_KEY_CALENDAR_NAME = KEY_PREFIX + "calendarName";
    private static final String ARGS_KEY_START_TIME = KEY_PREFIX + "startTime";
    private static final String ARGS_KEY_END_TIME = KEY_PREFIX + "endTime";
    /**
     * Unlike the other keys this one has no prefix; it is read from either bundle and written back
     * under the same name.
     */
    private static final String ARGS_KEY_COLOR = "IntentKey.calendarColor";
    /**
     * These three are absent from the arguments unless the caller put them there, in which case
     * getString gives null and the step starts with no rule or location.
     */
    private static final String STATE_KEY_RRULE = KEY_PREFIX + "rrule";
    private static final String STATE_KEY_LOCATION = KEY_PREFIX + "location";
    private static final String STATE_KEY_SUB_LOCATION = KEY_PREFIX + "subLocation";

    private OnActionListener listener;

    /**
     * Bound to CalendarApiService; started in onStart and asked to stop in onStop.
     */
    private SpiceManager spiceMgr = new SpiceManager(CalendarApiService.class);

    /**
     * Replaced by the Calendar that onStartTimeChanged passes; save and the recurrence picker read
     * it from here.
     */
    private Calendar startTime = Calendar.getInstance();

    private Calendar endTime = Calendar.getInstance();

    /**
     * A color int for setBackgroundColor; 0 when the bundle holds none.
     */
    private int color;

    private String rrule;

    private String location;

    private String subLocation;

    /**
     * These four views are null until onCreateView; updateViews tests only recurrenceView, relying
     * on all four being assigned in the same call before it runs.
     */
    private TextView recurrenceView;

    private View colorView;

    private TextView locationView;

    private TextView subLocationView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (OnActionListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes the fragment add its save item through onCreateOptionsMenu.
        setHasOptionsMenu(true);
        // The saved state keeps the changed values under the argument keys.
        Bundle values = savedInstanceState != null ? savedInstanceState : getArguments();
        // A missing time reads as 0, which is the epoch instant.
        startTime.setTimeInMillis(values.getLong(ARGS_KEY_START_TIME));
        endTime.setTimeInMillis(values.getLong(ARGS_KEY_END_TIME));
        color = values.getInt(ARGS_KEY_COLOR);
        rrule = values.getString(STATE_KEY_RRULE);
        location = values.getString(STATE_KEY_LOCATION);
        subLocation = values.getString(STATE_KEY_SUB_LOCATION);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_new_event_details, container, false);
        Bundle args = getArguments();
        ((TextView) layout.findViewById(R.id.eventTitle)).setText(args.getString(ARGS_KEY_TITLE));
        ((TextView) layout.findViewById(R.id.calendarName)).setText(args.getString(ARGS_KEY_CALENDAR_NAME));

        // The child stays in the child fragment manager while this step is on the back stack.
        if (getChildFragmentManager().findFragmentById(R.id.startEndTime) == null) {
            // The child gets this fragment as its time listener and the current start and end as
            // its starting times.
            getChildFragmentManager().beginTransaction()
                                     .add(R.id.startEndTime, ChooseStartEndTimeFragment.newInstance(
                                             R.layout.start_end_time, startTime, endTime, true, this))
                                     .commit();
        }

        recurrenceView = (TextView) layout.findViewById(R.id.recurrence);
        recurrenceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the picker the start instant, the start's time zone ID and the current
                // rule; the chosen rule comes back through the host to setRecurrenceRule.
                Bundle dialogArgs = new Bundle();
                dialogArgs.putLong(RecurrencePickerDialog.BUNDLE_START_TIME_MILLIS, startTime.getTimeInMillis());
                dialogArgs.putString(RecurrencePickerDialog.BUNDLE_TIME_ZONE, startTime.getTimeZone().getID());
                dialogArgs.putString(RecurrencePickerDialog.BUNDLE_RRULE, rrule);
                EditRecurrenceDialog dialog = new EditRecurrenceDialog();
                dialog.setArguments(dialogArgs);
                dialog.show(getFragmentManager(), "EditRecurrence");
            }
        });

        colorView = layout.findViewById(R.id.eventColor);
        colorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the color picker at the current color.
                ChooseColorDialog.newInstance(color).show(getFragmentManager(), "ChooseColor");
            }
        });

        locationView = (TextView) layout.findViewById(R.id.location);
        locationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NewEventActivity) getActivity()).goToFragment(
                        AutoSavedStringsFragment.newInstance("locations", R.string.hint_new_location),
                        "ChooseLocation", R.string.fragment_choose_location_title);
            }
        });
        subLocationView = (TextView) layout.findViewById(R.id.subLocation);
        subLocationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NewEventActivity) getActivity()).goToFragment(
                        AutoSavedStringsFragment.newInstance("subLocations", R.string.hint_new_sub_location),
                        "ChooseSubLocation", R.string.fragment_choose_sub_location_title);
            }
        });

        updateViews();
        return layout;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.new_event_details, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Consumes only the save item; other items go to the default handling.
        if (item.getItemId() == R.id.saveEvent) {
            save();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        spiceMgr.start(getActivity());
    }

    @Override
    public void onStop() {
        spiceMgr.shouldStop();
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Title, calendar ID and name are not written here; they stay in the arguments, which the
        // framework keeps across recreation.
        outState.putLong(ARGS_KEY_START_TIME, startTime.getTimeInMillis());
        outState.putLong(ARGS_KEY_END_TIME, endTime.getTimeInMillis());
        outState.putInt(ARGS_KEY_COLOR, color);
        outState.putString(STATE_KEY_RRULE, rrule);
        outState.putString(STATE_KEY_LOCATION, location);
        outState.putString(STATE_KEY_SUB_LOCATION, subLocation);
    }

    @Override
    public void onStartTimeChanged(ChooseStartEndTimeFragment fragment, Calendar time) {
        // Only the field changes; nothing is redrawn.
        startTime = time;
    }

    @Override
    public void onEndTimeChanged(ChooseStartEndTimeFragment fragment, Calendar time) {
        endTime = time;
    }

    /**
     * Each setter stores its value and redraws; before onCreateView the redraw returns at once.
     */
    public void setLocation(String location) {
        this.location = location;
        updateViews();
    }

    public void setSubLocation(String subLocation) {
        this.subLocation = subLocation;
        updateViews();
    }

    public void setColor(int color) {
        this.color = color;
        updateViews();
    }

    /**
     * @param rrule The recurrence rule, null for an event that does not repeat.
     */
    public void setRecurrenceRule(String rrule) {
        this.rrule = rrule;
        updateViews();
    }

    /**
     * Shows the values. The setters may run while this step is on the back stack; onCreateView
     * shows them again when it comes back.
     */
    private void updateViews() {
        if (recurrenceView == null) {
            return;
        }
        colorView.setBackgroundColor(color);
        locationView.setText(location);
        subLocationView.setText(subLocation);
        // A null rule shows the "none" text; otherwise the rule is parsed and described from the
        // start time.
        if (rrule == null) {
            recurrenceView.setText(R.string.recurrence_none);
        } else {
            EventRecurrence recurrence = new EventRecurrence();
            recurrence.parse(rrule);
            // EventRecurrence needs a Time start, built here in the start Calendar's zone from the
            // same instant.
            Time start = new Time(startTime.getTimeZone().getID());
            start.set(startTime.getTimeInMillis());
            recurrence.setStartDate(start);
            String text = EventRecurrenceFormatter.getRepeatString(getActivity(), getResources(), recurrence, true);
            // Falls back to the raw rule text when the formatter returns null.
            recurrenceView.setText(text != null ? text : rrule);
        }
    }

    private void save() {
        // Equal times are refused too: a start and an end both at 10:00 make after() false.
        if (!endTime.after(startTime)) {
            ProgressUtils.showError(getActivity(), R.string.end_time_warning);
            return;
        }

        Bundle args = getArguments();
        // Title and calendar come from the arguments; every other value comes from the fields as
        // edited.
        Event event = new Event();
        event.calendarId = args.getString(ARGS_KEY_CALENDAR_ID);
        event.title = args.getString(ARGS_KEY_TITLE);
        // Only the instant carries over; the Joda DateTime takes its own default zone, not the
        // Calendar's.
        event.startTime = new DateTime(startTime.getTimeInMillis());
        event.endTime = new DateTime(endTime.getTimeInMillis());
        event.color = color;
        event.rrule = rrule;
        event.location = location;
        event.subLocation = subLocation;

        // The dialog is dismissed on both outcomes; after a failure the user stays on this step
        // and can save again.
        ProgressUtils.showProgressDialog(this, R.string.progress_saving_event);
        spiceMgr.execute(new NewEventRequest(event), new RequestListener<Event>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                TokKnoxLog.w(TAG, "Failed to save the event: %s", spiceException);
                ProgressUtils.dismissProgressDialog(NewEventDetailsFragment.this);
                ProgressUtils.showError(getActivity(), R.string.error_msg_save_event);
            }

            @Override
            public void onRequestSuccess(Event newEvent) {
                ProgressUtils.dismissProgressDialog(NewEventDetailsFragment.this);
                // Only on success does the host hear of the event, and it gets the Event the
                // request returned, not the one built above.
                listener.onAction(NewEventDetailsFragment.this, ACTION_SAVED, newEvent);
            }
        });
    }
}
