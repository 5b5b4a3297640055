/*
 * Delivers a push as the platform's C2DM RECEIVE broadcast, then runs NewMessageHandlerService
 * with the intent its receiver started it with, and checks the notification posted through the
 * shadowed NotificationManager. push() returns null when no handler service was started; the
 * second test relies on this for the cases with no session and with a session outside any event.
 */
package com.valrenex.blast.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.valrenex.blast.R;
import com.valrenex.stubs.server.ApiServer;
import com.valrenex.testing.TestSupport;
import com.valrenex.tokknox.users.model.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NewMessageNotificationTest
{
	private ApiServer server;
	private Application app;
	private NotificationManager notifications;

	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		TestSupport.bindServices();
		server = TestSupport.startServer();
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	/** Delivers the push as the platform would; returns the handler service's start, or null. */
	private Intent push(String messageId, String orgId)
	{
		// The message and organization ids travel as the Extras.messageId and Extras.orgId extras.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("Extras.messageId", messageId).putExtra("Extras.orgId", orgId));
		return TestSupport.nextStartedService(NewMessageHandlerService.class);
	}

	@Test
	public void pushPostsANotificationNamedAfterTheEventThatOpensHome() throws Exception
	{
		TestSupport.signIn("guest", "guest-pass", "org-expo");

		Intent service = push("m-guest-hello", "org-expo");
		// The service is created and started by hand with the captured intent, using flags 0 and
		// startId 1, because the broadcast only records the start.
		Robolectric.buildService(NewMessageHandlerService.class, service).create().startCommand(0, 1);
		TestSupport.waitUntil(() -> shadowOf(notifications).size() > 0);

		assertEquals(1, shadowOf(notifications).size());
		// The notification is looked up under the new-message id from resources. Its title is the
		// event's localized name, not the organization id.
		Notification notification = shadowOf(notifications).getNotification(app.getResources().getInteger(R.integer.appconfig_notification_id_new_message));
		assertEquals("City Expo", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(app.getString(R.string.notification_new_message_description), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Only the last saved intent of the tap's PendingIntent is checked; it must open the
		// configured home activity class.
		Intent[] tap = shadowOf(notification.contentIntent).getSavedIntents();
		assertEquals(app.getString(R.string.appconfig_home_activity_class), tap[tap.length - 1].getComponent().getClassName());
	}

	@Test
	public void pushWithoutASessionInAnEventStartsNothing() throws Exception
	{
		assertNull(push("m-guest-hello", "org-expo"));

		// This session never receives organization information, so the push is still ignored.
		Session.setCurrent(app, new Session("u-guest", "guest", "Guest", "sid=none"));
		assertNull(push("m-guest-hello", "org-expo"));
	}
}
