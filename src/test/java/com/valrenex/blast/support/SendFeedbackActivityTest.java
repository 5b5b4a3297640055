/*
 * Checks the email that SendFeedbackActivity starts. It finishes itself during setup and starts a
 * mailto SENDTO intent whose body holds the app version and, by role and by the event extra, the
 * login and the event. sendFeedback sets the session, builds the activity and returns the intent
 * it started.
 */
package com.valrenex.blast.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.valrenex.tokknox.users.model.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SendFeedbackActivityTest
{
	@Test
	public void startsAnEmailWithTheLoginAndEventForStaff()
	{
		Intent email = sendFeedback("staff@example.com", "staff", "City Expo");
		assertEquals(Intent.ACTION_SENDTO, email.getAction());
		assertEquals("mailto", email.getData().getScheme());
		assertEquals("feedback@example.com", email.getData().getSchemeSpecificPart());
		assertEquals("Blast feedback", email.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = email.getStringExtra(Intent.EXTRA_TEXT);
		// The body is passed as the failure message so that a mismatch shows it in full.
		assertTrue(body, body.contains("App version: 1.0\n"));
		assertTrue(body, body.endsWith("Login ID: staff@example.com\nEvent: City Expo\n"));

		// A guest's body leaves out the login but still ends with the event.
		body = sendFeedback("guest", "guest", "City Expo").getStringExtra(Intent.EXTRA_TEXT);
		assertFalse(body, body.contains("Login ID"));
		assertTrue(body, body.endsWith("Event: City Expo\n"));

		// Without the extra, there is no event line at all.
		body = sendFeedback("guest", "guest", null).getStringExtra(Intent.EXTRA_TEXT);
		assertFalse(body, body.contains("Event"));
	}

	/** Opens Help as MainActivity does, for a user of that role in that event (null: none passed in). */
	private static Intent sendFeedback(String username, String role, String eventName)
	{
		Session session = new Session("u-" + role, username, username, "sid=test");
		session.setRole(role);
		Session.setCurrent(RuntimeEnvironment.getApplication(), session);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SendFeedbackActivity.class);
		if (eventName != null)
			intent.putExtra("Extras.eventName", eventName);
		Activity activity = Robolectric.buildActivity(SendFeedbackActivity.class, intent).setup().get();
		// The activity hands off to the mail intent and finishes during setup; the intent is then
		// read from the shadow.
		assertTrue(activity.isFinishing());
		return shadowOf(activity).getNextStartedActivity();
	}
}
