/*
 * Tests the splash screen's guest sign-in and its retry path. setUp only binds services, and each
 * test decides whether and when to start the stub server, so a test that has not started it sees
 * the login fail. The first test expects a guest session with an sid parameter and the splash to
 * finish. The second waits for the sign-in error snackbar, then starts the server and taps the
 * snackbar action, expecting the activity named by a string resource to start. The third stops the
 * screen while a failing login runs and expects the error once it returns.
 */
package com.valrenex.blast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.nispok.snackbar.SnackbarManager;
import com.valrenex.stubs.server.ApiServer;
import com.valrenex.testing.TestSupport;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.robospice.UserApiService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest
{
	/**
	 * Stays null in tests that never start a server, which is why tearDown checks it before
	 * stopping.
	 */
	private ApiServer server;

	@Before
	public void setUp() throws Exception
	{
		TestSupport.bindServices();
	}

	@After
	public void tearDown()
	{
		if (server != null)
			server.stop();
	}

	@Test
	public void signsInAsGuestThenOpensTheEventList() throws Exception
	{
		// The server runs before the activity is built, so the first login attempt can succeed.
		server = TestSupport.startServer();
		final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

		// Waiting for either a started activity or finishing keeps the test from hanging if only
		// one of them happens; the assertions then require finishing.
		TestSupport.waitUntil(() -> shadowOf(splash).getNextStartedActivity() != null || splash.isFinishing());

		assertTrue(splash.isFinishing());
		Session session = Session.getCurrent();
		assertNotNull(session);
		assertEquals("guest", session.getUsername());
		assertTrue(session.getAuthenticationParameters().startsWith("sid="));
	}

	@Test
	public void failedLoginOffersRetryThatSignsIn() throws Exception
	{
		// No server is running here, so this login fails and shows the error snackbar.
		ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
		final SplashActivity splash = controller.get();

		// The snackbar manager is static: an earlier test's snackbar may still be current.
		TestSupport.waitUntil(() -> SnackbarManager.getCurrentSnackbar() != null
				&& splash.getString(R.string.error_msg_sign_in).equals(SnackbarManager.getCurrentSnackbar().getText().toString()));

		// The server starts only after the failure is shown, so a sign-in can only come from the
		// retry.
		server = TestSupport.startServer();
		// sb__action is the snackbar's action button; clicking it retries the login.
		SnackbarManager.getCurrentSnackbar().findViewById(com.nispok.snackbar.R.id.sb__action).performClick();
		TestSupport.waitUntil(splash::isFinishing);
		Intent next = shadowOf(splash).getNextStartedActivity();
		// The target class is read from the appconfig string resource rather than named in the
		// test.
		assertEquals(splash.getString(R.string.appconfig_sign_in_event_activity_class), next.getComponent().getClassName());
	}

	@Test
	public void aLoginThatFailedWhileStoppedOffersRetryOnReturn() throws Exception
	{
		ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
		// The screen is paused and stopped before the login ends, and waitUntilEnded waits for
		// UserApiService's Login request for a Session to finish while the screen is away.
		controller.pause().stop();
		TestSupport.waitUntilEnded(UserApiService.class, Session.class, "Login");

		controller.restart().resume();
		// The progress view turning INVISIBLE shows that the stored failure was handled after
		// restart and resume, and only then is the snackbar text compared.
		TestSupport.waitUntil(() -> controller.get().findViewById(R.id.progress).getVisibility() == View.INVISIBLE);
		assertEquals(controller.get().getString(R.string.error_msg_sign_in), SnackbarManager.getCurrentSnackbar().getText().toString());
	}
}
