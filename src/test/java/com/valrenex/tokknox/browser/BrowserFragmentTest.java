/*
 * Checks that an event's web module opens in BrowserFragment. The test picks City Expo in
 * SignInEventActivity as a guest and starts MainActivity from the intent it left. It then taps the
 * Expo Website entry of the navigation drawer and checks the screen title and the URL handed to
 * the WebView.
 */
package com.valrenex.tokknox.browser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.ListView;

import com.valrenex.blast.MainActivity;
import com.valrenex.blast.R;
import com.valrenex.blast.nep.SignInEventActivity;
import com.valrenex.blast.nep.SignInEventActivityTest;
import com.valrenex.stubs.server.ApiServer;
import com.valrenex.testing.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrowserFragmentTest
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
		server.stop();
	}

	@Test
	public void anEventsWebModuleShowsItsPageUnderItsName() throws Exception
	{
		// Reuses helpers of SignInEventActivityTest for the guest intent and for listing rows.
		final SignInEventActivity events = Robolectric.buildActivity(SignInEventActivity.class, SignInEventActivityTest.startAsGuest()).setup().get();
		TestSupport.waitUntil(() -> SignInEventActivityTest.rows(events).size() == 2);
		ListView list = (ListView) events.findViewById(android.R.id.list);
		list.performItemClick(list.getChildAt(2), 2, 2);	// City Expo
		// Picking an event finishes the sign-in screen, and the intent it started opens
		// MainActivity next.
		TestSupport.waitUntil(events::isFinishing);
		final MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(events).getNextStartedActivity()).setup().get();
		final ListView drawer = (ListView) main.findViewById(R.id.navigation_drawer);
		// Six drawer entries mean the event's modules have loaded; tapping earlier could hit a
		// shorter list.
		TestSupport.waitUntil(() -> drawer.getAdapter().getCount() == 6);

		drawer.performItemClick(null, 3, 3);	// Expo Website
		TestSupport.waitUntil(() -> content(main) instanceof BrowserFragment);

		assertEquals("Expo Website", main.getTitle().toString());
		// Robolectric's WebView records the URL it was given without loading it.
		assertEquals("https://example.com/city-expo", shadowOf((WebView) content(main).getView()).getLastLoadedUrl());
	}

	private static Fragment content(MainActivity activity)
	{
		return activity.getSupportFragmentManager().findFragmentByTag("ContentFragment");
	}
}
