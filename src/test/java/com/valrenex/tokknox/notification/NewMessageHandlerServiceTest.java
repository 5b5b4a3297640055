/*
 * Checks that NewMessageBroadcast.send starts NewMessageHandlerService only when there is a
 * session in an org. It also checks that the started service posts a notification titled with the
 * sender's name and showing the message text. broadcast returns the next service start that
 * TestSupport records, or null if there is none. The first test fetches a message from the stub
 * server so the broadcast carries server data, then drives the service by hand through
 * Robolectric.
 */
package com.valrenex.tokknox.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.octo.android.robospice.SpiceManager;
import com.valrenex.stubs.server.ApiServer;
import com.valrenex.testing.TestSupport;
import com.valrenex.tokknox.messaging.model.Message;
import com.valrenex.tokknox.messaging.robospice.MessagingApiService;
import com.valrenex.tokknox.messaging.robospice.request.GetMessageRequest;
import com.valrenex.tokknox.users.model.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NewMessageHandlerServiceTest
{
	private ApiServer server;
	private Application app;
	private NotificationManager notifications;

	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		// Fetched once, so the tests can count and read posted notifications through its shadow.
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		TestSupport.bindServices();
		server = TestSupport.startServer();
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	/** Sends the app's new-message broadcast; returns the handler service's start, or null. */
	private Intent broadcast(Message message)
	{
		NewMessageBroadcast.send(app, message);
		return TestSupport.nextStartedService(NewMessageHandlerService.class);
	}

	@Test
	public void newMessageNotificationNamesTheSenderWithTheText() throws Exception
	{
		TestSupport.signIn("guest", "guest-pass", "org-expo");
		SpiceManager mgr = new SpiceManager(MessagingApiService.class);
		mgr.start(app);
		Message message = TestSupport.run(mgr, new GetMessageRequest("m-guest-hello"));
		// The manager is needed only to fetch the message and is stopped before the service runs.
		mgr.shouldStop();

		Intent service = broadcast(message);
		// Robolectric does not run the service for the intent, so it is created and given one
		// start command with the intent the broadcast produced.
		Robolectric.buildService(NewMessageHandlerService.class, service).create().startCommand(0, 1);
		// Polls until at least one notification is posted, because it need not exist when
		// startCommand returns.
		TestSupport.waitUntil(() -> shadowOf(notifications).size() > 0);

		Notification notification = shadowOf(notifications).getNotification(NewMessageHandlerService.NOTIFICATION_ID);
		assertEquals("Sam Staff", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Hello and welcome to City Expo. Doors open at 9:00.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void broadcastWithoutASessionInAnOrgStartsNothing() throws Exception
	{
		// The message is parsed locally with no server call, so only the listed fields are set.
		Message message = new com.google.gson.Gson().fromJson(
				"{messageId:'m-guest-hello', senderUid:'u-staff', receiverUid:'u-guest', orgId:'org-expo'}", Message.class);
		// With no session set, the broadcast starts no service.
		assertNull(broadcast(message));

		// A session set directly, without signing in to an org, still starts nothing.
		Session.setCurrent(app, new Session("u-guest", "guest", "Guest", "sid=none"));
		assertNull(broadcast(message));
	}
}
