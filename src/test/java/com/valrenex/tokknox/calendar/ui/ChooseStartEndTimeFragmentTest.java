package com.valrenex.tokknox.calendar.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.valrenex.tokknox.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ChooseStartEndTimeFragmentTest
{
	@Test
	public void flagsAnEndThatIsNotAfterTheStartWhileSelectionIsEnabled()
	{
		Calendar start = Calendar.getInstance();
		Calendar end = (Calendar) start.clone();
		end.add(Calendar.HOUR_OF_DAY, 1);
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		ChooseStartEndTimeFragment frag = ChooseStartEndTimeFragment.newInstance(R.layout.start_end_time, start, end, true, null);
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, frag).commit();
		shadowOf(Looper.getMainLooper()).idle();
		View startWarning = frag.getView().findViewById(R.id.startTimeWarning);
		View endWarning = frag.getView().findViewById(R.id.endTimeWarning);
		assertEquals(View.INVISIBLE, endWarning.getVisibility());

		// An end equal to the start is flagged too.
		frag.setEndTime((Calendar) start.clone());
		assertEquals(View.VISIBLE, startWarning.getVisibility());
		assertEquals(View.VISIBLE, endWarning.getVisibility());

		frag.setSelectionEnabled(false);
		assertEquals(View.INVISIBLE, endWarning.getVisibility());
		frag.setSelectionEnabled(true);
		assertEquals(View.VISIBLE, endWarning.getVisibility());

		frag.setEndTime(end);
		assertEquals(View.INVISIBLE, startWarning.getVisibility());
		assertEquals(View.INVISIBLE, endWarning.getVisibility());
	}
}
