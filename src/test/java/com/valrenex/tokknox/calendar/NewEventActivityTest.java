/*
 * Drives the multi-step new-event flow of NewEventActivity for a signed-in staff user with no
 * organization, against the ApiServer. The first test goes from the initial step (title and
 * calendar) to the details step (times, recurrence, color and location), saves, and reads the
 * stored event back from the server. The second checks that back leaves one step at a time, with
 * each step's title and the chosen location kept across a recreation. find locates steps by
 * fragment tag, and idle runs the main looper so that transactions and dialogs settle after each
 * click.
 */
package com.valrenex.tokknox.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.doomonafireball.betterpickers.calendardatepicker.CalendarDatePickerDialog;
import com.doomonafireball.betterpickers.radialtimepicker.RadialPickerLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.nispok.snackbar.SnackbarManager;
import com.valrenex.stubs.server.ApiServer;
import com.valrenex.testing.TestSupport;
import com.valrenex.tokknox.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.OffsetDateTime;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class NewEventActivityTest
{
	private ApiServer server;

	@Before
	public void setUp() throws Exception
	{
		TestSupport.bindServices();
		server = TestSupport.startServer();
		// A null organization skips the org sign-in, leaving only the login.
		TestSupport.signIn("staff@example.com", "staff-pass", null);
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	@Test
	public void createsAWeeklyEventThroughTheSteps() throws Exception
	{
		final NewEventActivity activity = Robolectric.buildActivity(NewEventActivity.class).setup().get();
		final NewEventFragment first = (NewEventFragment) find(activity, "InitialFragment");
		// The calendars have loaded once the id is set; the details button is still disabled here
		// because no title is chosen yet.
		TestSupport.waitUntil(() -> first.getCalendarId() != null);
		assertEquals(activity.getString(R.string.fragment_new_event_title), activity.getTitle().toString());
		assertFalse(first.getView().findViewById(R.id.editDetails).isEnabled());

		// The title comes from ChooseEventTitleActivity.
		first.getView().findViewById(R.id.eventTitle).performClick();
		// Only recorded by Robolectric; building the chooser from it runs that screen.
		Intent titleIntent = shadowOf(activity).getNextStartedActivity();
		ChooseEventTitleActivity chooser = Robolectric.buildActivity(ChooseEventTitleActivity.class, titleIntent).setup().get();
		((EditText) chooser.findViewById(R.id.newString)).setText("Design review");
		chooser.findViewById(R.id.useNewString).performClick();
		assertTrue(chooser.isFinishing());
		// Robolectric does not pass results between activities by itself, so receiveResult hands
		// the chooser's code and intent back to the initial screen.
		shadowOf(activity).receiveResult(titleIntent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		assertEquals("Design review", first.getTitle());

		((Spinner) first.getView().findViewById(R.id.calendars)).setSelection(1);
		// Lets the spinner's selection listener run before the calendar id is read.
		idle();
		assertEquals("cal-staff-expo", first.getCalendarId());
		first.getView().findViewById(R.id.editDetails).performClick();
		idle();
		assertEquals(activity.getString(R.string.fragment_new_event_details_title), activity.getTitle().toString());
		NewEventDetailsFragment details = (NewEventDetailsFragment) find(activity, "EditDetails");
		// The time fields live in a child fragment of the details step.
		Fragment times = details.getChildFragmentManager().findFragmentById(R.id.startEndTime);
		View endWarning = times.getView().findViewById(R.id.endTimeWarning);

		// A start moved two days on is after the end: flagged, and saving is refused.
		Calendar day = Calendar.getInstance();
		pickStartDate(details, times, day, 2);
		assertEquals(View.VISIBLE, endWarning.getVisibility());
		shadowOf(activity).clickMenuItem(R.id.saveEvent);
		idle();
		assertEquals(activity.getString(R.string.end_time_warning), SnackbarManager.getCurrentSnackbar().getText().toString());
		// Moving the start back to today clears the warning; pickStartDate clones day, so day
		// still holds today.
		pickStartDate(details, times, day, 0);
		assertEquals(View.INVISIBLE, endWarning.getVisibility());
		times.getView().findViewById(R.id.startTime).performClick();
		idle();
		DialogFragment timePicker = (DialogFragment) details.getChildFragmentManager().findFragmentByTag("TimePickerDialog");
		RadialPickerLayout clock = (RadialPickerLayout) timePicker.getView().findViewById(com.doomonafireball.betterpickers.R.id.time_picker);
		// Keeps the hour and sets the minute to 30, which the saved start must show.
		clock.setTime(clock.getHours(), 30);
		timePicker.getView().findViewById(com.doomonafireball.betterpickers.R.id.done_button).performClick();
		idle();

		// Weekly recurrence: the dialog offers two ends; its rule reaches the step through the host.
		details.getView().findViewById(R.id.recurrence).performClick();
		idle();
		DialogFragment recurrence = (DialogFragment) find(activity, "EditRecurrence");
		Spinner ends = (Spinner) recurrence.getView().findViewById(com.doomonafireball.betterpickers.R.id.endSpinner);
		assertEquals(2, ends.getAdapter().getCount());
		// The dialog is dismissed and its rule is given straight to the host's onRecurrenceSet, as
		// the dialog's callback would.
		recurrence.dismiss();
		activity.onRecurrenceSet("FREQ=WEEKLY;WKST=SU;BYDAY=MO");

		details.getView().findViewById(R.id.eventColor).performClick();
		idle();
		DialogFragment colors = (DialogFragment) find(activity, "ChooseColor");
		GridView samples = (GridView) colors.getDialog().findViewById(R.id.samples);
		// Picks the third sample, at index 2.
		samples.performItemClick(null, 2, 2);
		((AlertDialog) colors.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The expected color comes from the same resource array, so its value is not written into
		// the test.
		int third = activity.getResources().obtainTypedArray(R.array.calendar_colors).getColor(2, 0);

		chooseLocation(activity, details, "Hall B", true);

		shadowOf(activity).clickMenuItem(R.id.saveEvent);
		// The activity finishes only after the save, so waiting on it means the event is stored.
		TestSupport.waitUntil(activity::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		JsonObject saved = null;
		// If several events have this title, the last one listed is checked.
		for (JsonElement e : server.list("calendarEvents"))
			if (e.getAsJsonObject().get("title").getAsString().equals("Design review"))
				saved = e.getAsJsonObject();
		assertNotNull(saved);
		assertEquals("cal-staff-expo", saved.get("calendarId").getAsString());
		assertEquals("FREQ=WEEKLY;WKST=SU;BYDAY=MO", saved.get("rrule").getAsString());
		assertEquals(third, saved.get("color").getAsInt());
		assertEquals("Hall B", saved.get("location").getAsString());
		OffsetDateTime start = OffsetDateTime.parse(saved.get("startTime").getAsString());
		assertEquals(30, start.getMinute());
		// The start day must be today, since the start was moved back by zero days.
		assertEquals(day.get(Calendar.DAY_OF_MONTH), start.getDayOfMonth());
		assertTrue(OffsetDateTime.parse(saved.get("endTime").getAsString()).isAfter(start));
	}

	@Test
	public void backStepsThroughTheStepsWithTheirTitlesAcrossRecreation() throws Exception
	{
		ActivityController<NewEventActivity> controller = Robolectric.buildActivity(NewEventActivity.class).setup();
		final NewEventFragment first = (NewEventFragment) find(controller.get(), "InitialFragment");
		// The calendars must load before the next step opens.
		TestSupport.waitUntil(() -> first.getCalendarId() != null);
		// Setting the title directly skips the title chooser.
		first.setTitle("Load-in");
		first.getView().findViewById(R.id.editDetails).performClick();
		idle();

		// A location typed once is offered again the next time.
		NewEventDetailsFragment details = (NewEventDetailsFragment) find(controller.get(), "EditDetails");
		chooseLocation(controller.get(), details, "Gate 4", true);
		// The second visit picks the saved location from the list, not by typing it.
		chooseLocation(controller.get(), details, "Gate 4", false);
		// Leaves the location step open so that the recreation happens on it.
		details.getView().findViewById(R.id.location).performClick();
		idle();
		assertEquals(controller.get().getString(R.string.fragment_choose_location_title), controller.get().getTitle().toString());

		// recreate builds a new activity, so fragments must be looked up again through
		// controller.get().
		controller.recreate();
		NewEventActivity activity = controller.get();
		// The step's title survives the recreation.
		assertEquals(activity.getString(R.string.fragment_choose_location_title), activity.getTitle().toString());
		activity.onBackPressed();
		idle();
		assertEquals(activity.getString(R.string.fragment_new_event_details_title), activity.getTitle().toString());
		assertEquals("Gate 4", ((TextView) find(activity, "EditDetails").getView().findViewById(R.id.location)).getText().toString());
		activity.onBackPressed();
		idle();
		assertEquals(activity.getString(R.string.fragment_new_event_title), activity.getTitle().toString());
		assertFalse(activity.isFinishing());
		// At the first step, back finishes the activity.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	/** Opens the location step; types the location and presses Enter, or picks it from the saved ones (most recent first). */
	private static void chooseLocation(NewEventActivity activity, NewEventDetailsFragment details, String location, boolean type)
	{
		details.getView().findViewById(R.id.location).performClick();
		idle();
		assertEquals(activity.getString(R.string.fragment_choose_location_title), activity.getTitle().toString());
		View chooser = find(activity, "ChooseLocation").getView();
		if (type)
		{
			// The keyboard's Enter reports the action on key down and key up: one step back only.
			EditText field = (EditText) chooser.findViewById(R.id.newString);
			field.setText(location);
			field.requestFocus();
			field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
			field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		}
		else
		{
			ListView saved = (ListView) chooser.findViewById(R.id.savedStrings);
			// The most recent saved location is at position 0.
			assertEquals(location, saved.getItemAtPosition(0));
			saved.performItemClick(null, 0, 0);
		}
		idle();
		// Either way the flow must return to the details step with the location filled in.
		assertEquals(activity.getString(R.string.fragment_new_event_details_title), activity.getTitle().toString());
		assertEquals(location, ((TextView) details.getView().findViewById(R.id.location)).getText().toString());
	}

	/** Sets the start date through the date picker to that day plus some days. */
	private static void pickStartDate(Fragment details, Fragment times, Calendar day, int plusDays)
	{
		times.getView().findViewById(R.id.startDate).performClick();
		idle();
		// The picker is in the details step's child fragment manager, not the activity's.
		CalendarDatePickerDialog picker = (CalendarDatePickerDialog) details.getChildFragmentManager().findFragmentByTag("DatePickerDialog");
		// Cloned so that the caller's day is not changed.
		Calendar date = (Calendar) day.clone();
		date.add(Calendar.DAY_OF_MONTH, plusDays);
		// Calendar.add rolls into the next month or year as needed, e.g. Jan 30 plus 2 gives Feb
		// 1.
		picker.onDayOfMonthSelected(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		picker.getView().findViewById(com.doomonafireball.betterpickers.R.id.done).performClick();
		idle();
	}

	private static Fragment find(NewEventActivity activity, String tag)
	{
		return activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	private static void idle()
	{
		// Runs only tasks that are due now; delayed work needs waitUntil, which also moves the
		// clock forward.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
