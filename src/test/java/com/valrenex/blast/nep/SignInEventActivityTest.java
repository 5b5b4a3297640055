/*
 * Follows the guest path from SplashActivity into SignInEventActivity's event list, and the staff
 * sign-in path out of it, against the ApiServer. follow must run before the splash starts, so that
 * the server already holds this device's subscription. startAsGuest returns the intent
 * SignInEventActivity is then built with. The static helpers take everything they need as
 * arguments. tearDown stops the server and clears the current Session, which the splash leaves
 * set.
 */
package com.valrenex.blast.nep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.valrenex.blast.MainActivity;
import com.valrenex.blast.SignInActivity;
import com.valrenex.blast.SplashActivity;
import com.valrenex.stubs.server.ApiServer;
import com.valrenex.testing.TestSupport;
import com.valrenex.tokknox.TokKnoxApplication;
import com.valrenex.tokknox.users.model.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SignInEventActivityTest
{
	private ApiServer server;

	@Before
	public void setUp() throws Exception
	{
		TestSupport.bindServices();
		server = TestSupport.startServer();
	}

	@After
	public void tearDown()
	{
		if (server != null)
			server.stop();
		Session.setCurrent(RuntimeEnvironment.getApplication(), null);
	}

	/** Makes this device follow the event on the server. */
	public static void follow(ApiServer server, String orgId) throws Exception
	{
		// The device token from the app's token store becomes the subscription's deviceId, tying
		// this device to orgId with no groups.
		String token = ((TokKnoxApplication) RuntimeEnvironment.getApplication()).getDeviceTokenStore().getToken();
		server.list("subscriptions").add(new Gson().fromJson(
				"{deviceId:'" + token + "',orgIds:['" + orgId + "'],groupIds:[]}", JsonObject.class));
	}

	/** Starts the app as a user does: the splash signs the guest in and hands on the event list's intent. */
	public static Intent startAsGuest() throws Exception
	{
		// Waits until the splash finishes itself, then returns the intent of the activity it
		// started last.
		final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		TestSupport.waitUntil(splash::isFinishing);
		return shadowOf(splash).getNextStartedActivity();
	}

	/** The rows of the shown events list, below its padding header. */
	public static List<View> rows(FragmentActivity activity)
	{
		// Returns an empty list while the fragment or its view is missing, so waits can poll. Only
		// laid-out children holding R.id.logo count, which skips the padding header.
		List<View> rows = new ArrayList<>();
		Fragment frag = activity.getSupportFragmentManager().findFragmentByTag("EventsFrag");
		if (frag != null && frag.getView() != null)
		{
			ListView list = (ListView) frag.getView().findViewById(android.R.id.list);
			for (int i = 0; i < list.getChildCount(); i++)
				if (list.getChildAt(i).findViewById(R.id.logo) != null)
					rows.add(list.getChildAt(i));
		}
		return rows;
	}

	public static String text(View row, int id)
	{
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listsTheGuestsEventsFollowedFirstWithIconsAndInstructions() throws Exception
	{
		follow(server, "org-expo");
		Intent intent = startAsGuest();
		assertEquals(SignInEventActivity.class.getName(), intent.getComponent().getClassName());

		final Activity activity = Robolectric.buildActivity(SignInEventActivity.class, intent).setup().get();
		// Two events are expected: org-expo, which this device follows, comes first, and the
		// marathon comes second.
		TestSupport.waitUntil(() -> rows((FragmentActivity) activity).size() == 2);

		final List<View> rows = rows((FragmentActivity) activity);
		assertEquals("Tap to follow City Expo as a guest", text(rows.get(0), R.id.instruction));
		assertEquals("Tap to follow the Harbour Marathon as a guest", text(rows.get(1), R.id.instruction));
		// Logos arrive after the rows, so the test waits for both drawables instead of asserting
		// them at once.
		TestSupport.waitUntil(() -> ((ImageView) rows.get(0).findViewById(R.id.logo)).getDrawable() != null
				&& ((ImageView) rows.get(1).findViewById(R.id.logo)).getDrawable() != null);
	}

	@Test
	public void staffSignInOpensTheStaffsEventOrTheSplashWhenNoOneIsSignedIn() throws Exception
	{
		SignInEventActivity activity = Robolectric.buildActivity(SignInEventActivity.class, startAsGuest()).setup().get();
		// The staff menu item starts SignInActivity; an OK result then finishes this screen and
		// starts MainActivity.
		shadowOf(activity).clickMenuItem(R.id.action_staff_sign_in);
		Intent signIn = shadowOf(activity).getNextStartedActivity();
		assertEquals(SignInActivity.class.getName(), signIn.getComponent().getClassName());

		shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, null);
		assertTrue(activity.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// A second activity is built without an intent and the session is cleared. A failed
		// sign-in result, delivered for the same request intent, then sends the user back to
		// SplashActivity.
		activity = Robolectric.buildActivity(SignInEventActivity.class).setup().get();
		Session.setCurrent(activity, null);
		shadowOf(activity).receiveResult(signIn, SignInActivity.RESULT_SIGN_IN_FAILED, null);
		assertEquals(SplashActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
