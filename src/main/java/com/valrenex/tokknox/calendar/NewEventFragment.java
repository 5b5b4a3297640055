/*
 * Loads the user's calendars through a SpiceManager with a one-hour cache and fills a spinner
 * whose selection drives the color swatch. The title is a field kept across recreation, while the
 * calendar choice is read from the spinner each time it is needed. Both buttons are enabled only
 * while the title is not blank and a calendar is selected, a check repeated on view creation, on
 * each title change once the view exists, and when the calendars arrive. The host learns of each
 * user action through OnActionListener and reads the choices back through the public getters.
 */
package com.valrenex.tokknox.calendar;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.valrenex.tokknox.R;
import com.valrenex.tokknox.calendar.model.CalendarsList;
import com.valrenex.tokknox.calendar.model.Event;
import com.valrenex.tokknox.calendar.robospice.CalendarApiService;
import com.valrenex.tokknox.calendar.robospice.request.GetCalendarsRequest;
import com.valrenex.tokknox.calendar.robospice.request.NewEventRequest;
import com.valrenex.tokknox.utils.ProgressUtils;
import com.valrenex.tokknox.utils.TokKnoxLog;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

/**
 * First step of a new event: its title, chosen through the host, and the calendar it goes in,
 * one of the user's calendars, shown with that calendar's color. From here the user goes on to
 * the details step, or saves the event at once for one hour from the time NewEventActivity aims
 * at. Both need a title and a calendar.
 */
public class NewEventFragment extends Fragment {

    /**
     * Implemented by the host activity; onAttach casts the activity to it, so a host without it
     * fails at attach.
     */
    public interface OnActionListener {
        /** The user wants to choose the title; the host answers through setTitle. */
        void onChooseEventTitle(NewEventFragment fragment);

        /** The user goes on to the details with the title and calendar chosen here. */
        void onEditDetails(NewEventFragment fragment);

        /** The event was saved on the server as it stands here. */
        void onCompletion(NewEventFragment fragment, Event newEvent);
    }

    private static final String TAG = "NewEventFrag";

    private static final String STATE_KEY_TITLE = "NewEventFrag.title";

    private OnActionListener listener;

    /**
     * Started in onStart and asked to stop in onStop; both the calendars request and the save run
     * through it.
     */
    private SpiceManager spiceMgr = new SpiceManager(CalendarApiService.class);

    /**
     * Null until the host calls setTitle or saved state brings one back.
     */
    private String title;

    /** The user's calendars, null until they are loaded. */
    private CalendarsList calendars;

    private TextView titleView;

    private Spinner calendarsSpinner;

    private View calendarColorView;

    private View detailsBtn;

    private View saveBtn;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (OnActionListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Calendars are not in the saved state, so a recreated fragment requests them again in
            // onStart.
            title = savedInstanceState.getString(STATE_KEY_TITLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_new_event, container, false);

        titleView = (TextView) layout.findViewById(R.id.eventTitle);
        titleView.setText(title);
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onChooseEventTitle(NewEventFragment.this);
            }
        });

        calendarColorView = layout.findViewById(R.id.calendarColor);
        calendarsSpinner = (Spinner) layout.findViewById(R.id.calendars);
        calendarsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Recolors the swatch for each selection, using the selected calendar's color.
                calendarColorView.setBackgroundColor(getCalendarColor());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        detailsBtn = layout.findViewById(R.id.editDetails);
        detailsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onEditDetails(NewEventFragment.this);
            }
        });
        saveBtn = layout.findViewById(R.id.saveEvent);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        // When the view is rebuilt after the calendars arrived, the spinner is filled from the
        // list already held; otherwise onRequestSuccess fills it.
        if (calendars != null) {
            showCalendars();
        }
        // With no calendars yet getCalendarId returns null, so both buttons start disabled.
        updateButtons();
        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();
        spiceMgr.start(getActivity());
        // Requested only while no list is held; a cached result less than an hour old under
        // createCacheKey's key can answer without a new request.
        if (calendars == null) {
            spiceMgr.execute(new GetCalendarsRequest(), GetCalendarsRequest.createCacheKey(), DurationInMillis.ONE_HOUR,
                             new RequestListener<CalendarsList>() {
                                 @Override
                                 public void onRequestFailure(SpiceException spiceException) {
                                     TokKnoxLog.w(TAG, "Failed to get calendars: %s", spiceException);
                                     // After a failure the spinner stays empty and the buttons
                                     // stay disabled; the next onStart asks again.
                                     ProgressUtils.showError(getActivity(), R.string.error_msg_get_calendars);
                                 }

                                 @Override
                                 public void onRequestSuccess(CalendarsList result) {
                                     calendars = result;
                                     // Fills the spinner, then enables the buttons if a title is
                                     // already set.
                                     showCalendars();
                                     updateButtons();
                                 }
                             });
        }
    }

    @Override
    public void onStop() {
        spiceMgr.shouldStop();
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_KEY_TITLE, title);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        // Before onCreateView the value is only stored; onCreateView later shows it and checks the
        // buttons.
        if (titleView != null) {
            titleView.setText(title);
            updateButtons();
        }
    }

    /**
     * @return The ID of the chosen calendar, null while there is none.
     */
    public String getCalendarId() {
        CalendarsList.CalendarInfo calendar = getSelectedCalendar();
        return calendar != null ? calendar.id : null;
    }

    public String getCalendarName() {
        CalendarsList.CalendarInfo calendar = getSelectedCalendar();
        return calendar != null ? calendar.name : null;
    }

    /**
     * @return The color of the chosen calendar, 0 while there is none.
     */
    public int getCalendarColor() {
        CalendarsList.CalendarInfo calendar = getSelectedCalendar();
        return calendar != null ? calendar.color : 0;
    }

    private CalendarsList.CalendarInfo getSelectedCalendar() {
        // Null before the view exists or while the spinner has no selection.
        return calendarsSpinner != null ? (CalendarsList.CalendarInfo) calendarsSpinner.getSelectedItem() : null;
    }

    private void showCalendars() {
        // The spinner shows each CalendarInfo through its toString.
        ArrayAdapter<CalendarsList.CalendarInfo> adapter =
                new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, calendars);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        calendarsSpinner.setAdapter(adapter);
        calendarColorView.setBackgroundColor(getCalendarColor());
    }

    private void updateButtons() {
        // isNotBlank rejects null, empty and whitespace-only titles, so a title of two spaces
        // leaves both buttons disabled.
        boolean ready = StringUtils.isNotBlank(title) && getCalendarId() != null;
        detailsBtn.setEnabled(ready);
        saveBtn.setEnabled(ready);
    }

    private void save() {
        Event event = new Event();
        event.calendarId = getCalendarId();
        event.title = title;
        // The event takes the calendar's color; only the details step lets the user pick another.
        event.color = getCalendarColor();
        // Reads desiredDate from the host; the cast ties this step to a NewEventActivity host.
        event.startTime = new DateTime(((NewEventActivity) getActivity()).desiredDate.getTimeInMillis());
        // A start at 14:00 gives an end at 15:00; plusHours returns a new DateTime and leaves the
        // start as it was.
        event.endTime = event.startTime.plusHours(1);

        // The dialog is dismissed on either outcome; after a failure the user stays here and can
        // try again.
        ProgressUtils.showProgressDialog(this, R.string.progress_saving_event);
        spiceMgr.execute(new NewEventRequest(event), new RequestListener<Event>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                TokKnoxLog.w(TAG, "Failed to save the event: %s", spiceException);
                ProgressUtils.dismissProgressDialog(NewEventFragment.this);
                ProgressUtils.showError(getActivity(), R.string.error_msg_save_event);
            }

            @Override
            public void onRequestSuccess(Event newEvent) {
                ProgressUtils.dismissProgressDialog(NewEventFragment.this);
                // The host gets the Event the request returned, not the one built above.
                listener.onCompletion(NewEventFragment.this, newEvent);
            }
        });
    }
}
