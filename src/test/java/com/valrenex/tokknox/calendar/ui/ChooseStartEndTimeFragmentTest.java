/*
 * Exercises ChooseStartEndTimeFragment inside Robolectric activities. It checks the warning views
 * that flag an end time that is not after the start, how setSelectionEnabled hides and restores
 * those warnings, and that the disabled state and the listener survive activity recreation. Each
 * test commits the fragment transaction and then idles the main looper, so the fragment's view
 * exists before it is queried. The second test uses Host to record the start days passed to
 * onStartTimeChanged, showing that a date picked in the picker dialog reaches the current owner.
 */
package com.valrenex.tokknox.calendar.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.doomonafireball.betterpickers.calendardatepicker.CalendarDatePickerDialog;
import com.valrenex.tokknox.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChooseStartEndTimeFragmentTest
{
	/** An owner of the fragment: it notes the start days reported to it. */
	public static class Host extends FragmentActivity implements ChooseStartEndTimeFragment.OnTimeChangedListener
	{
		/**
		 * Holds only the day of month of each reported start, so picking April 30 adds 30.
		 */
		final List<Integer> startDays = new ArrayList<>();

		@Override
		public void onStartTimeChanged(ChooseStartEndTimeFragment fragment, Calendar time)
		{
			startDays.add(time.get(Calendar.DAY_OF_MONTH));
		}

		/**
		 * End changes are ignored because only start reports are asserted.
		 */
		@Override
		public void onEndTimeChanged(ChooseStartEndTimeFragment fragment, Calendar time)
		{
		}
	}

	@Test
	public void flagsAnEndThatIsNotAfterTheStartWhileSelectionIsEnabled()
	{
		Calendar start = Calendar.getInstance();
		Calendar end = (Calendar) start.clone();
		// An end one hour after the start is a valid range, so no warning is expected at first.
		end.add(Calendar.HOUR_OF_DAY, 1);
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// Selection is enabled and no listener is passed, so only the warning views are observed.
		ChooseStartEndTimeFragment frag = ChooseStartEndTimeFragment.newInstance(R.layout.start_end_time, start, end, true, null);
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, frag).commit();
		// Idling runs the commit, so the fragment's view exists for the lookups below.
		shadowOf(Looper.getMainLooper()).idle();
		View startWarning = frag.getView().findViewById(R.id.startTimeWarning);
		View endWarning = frag.getView().findViewById(R.id.endTimeWarning);
		assertEquals(View.INVISIBLE, endWarning.getVisibility());

		// An end equal to the start is flagged too.
		frag.setEndTime((Calendar) start.clone());
		assertEquals(View.VISIBLE, startWarning.getVisibility());
		assertEquals(View.VISIBLE, endWarning.getVisibility());

		// Disabling hides the end warning even though the range is still invalid; enabling it
		// again brings the warning back.
		frag.setSelectionEnabled(false);
		assertEquals(View.INVISIBLE, endWarning.getVisibility());
		frag.setSelectionEnabled(true);
		assertEquals(View.VISIBLE, endWarning.getVisibility());

		// Restoring the one-hour end clears both warnings.
		frag.setEndTime(end);
		assertEquals(View.INVISIBLE, startWarning.getVisibility());
		assertEquals(View.INVISIBLE, endWarning.getVisibility());
	}

	@Test
	public void keepsDisabledSelectionAndReportsChangesToTheOwnerAfterRecreation()
	{
		Calendar start = Calendar.getInstance();
		// A fixed start of May 1, 08:00 with an equal end is an invalid range, yet selection
		// starts disabled, so no warning is expected after recreation.
		start.set(2030, Calendar.MAY, 1, 8, 0);
		Calendar end = (Calendar) start.clone();
		ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
		controller.get().getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, ChooseStartEndTimeFragment.newInstance(R.layout.start_end_time, start, end, false, controller.get()), "times").commit();
		shadowOf(Looper.getMainLooper()).idle();

		// recreate replaces the activity with a new Host, so the host and the fragment are looked
		// up again rather than reused.
		controller.recreate();
		Host host = controller.get();
		ChooseStartEndTimeFragment frag = (ChooseStartEndTimeFragment) host.getSupportFragmentManager().findFragmentByTag("times");
		assertFalse(frag.getView().findViewById(R.id.startDate).isEnabled());
		assertEquals(View.INVISIBLE, frag.getView().findViewById(R.id.endTimeWarning).getVisibility());

		frag.setSelectionEnabled(true);
		frag.getView().findViewById(R.id.startDate).performClick();
		// The click opens the date picker, and idling lets it be added under the tag
		// "DatePickerDialog".
		shadowOf(Looper.getMainLooper()).idle();
		CalendarDatePickerDialog picker = (CalendarDatePickerDialog) host.getSupportFragmentManager().findFragmentByTag("DatePickerDialog");
		// April 30 is the day before the original start; pressing done confirms it.
		picker.onDayOfMonthSelected(2030, Calendar.APRIL, 30);
		picker.getView().findViewById(com.doomonafireball.betterpickers.R.id.done).performClick();
		// Exactly one report, recorded by the recreated host, shows the listener was reattached to
		// the new activity.
		assertEquals(Arrays.asList(30), host.startDays);
	}
}
