/*
 * Robolectric tests of the subscription screen against the ApiServer, signed in as a guest of
 * org-expo. open builds ManageSubscriptionActivity and waits until its ViewSwitcher shows child 1,
 * the loaded list; the tests then toggle the follow-event Switch and tap group rows found by id in
 * the list adapter. done presses the done action and waits for the screen to finish. subscribed
 * reads back what the server stored for this device, so results are checked on the server and not
 * in the screen.
 */
package com.valrenex.blast.subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.annotation.NonNull;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.ViewSwitcher;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valrenex.blast.R;
import com.valrenex.blast.subscription.model.SubscriptionApi;
import com.valrenex.blast.subscription.robospice.SpiceSubscriptionApi;
import com.valrenex.stubs.server.ApiServer;
import com.valrenex.testing.TestSupport;
import com.valrenex.tokknox.TokKnoxApplication;
import com.valrenex.tokknox.utils.StringSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ManageSubscriptionActivityTest
{
	private ApiServer server;

	@Before
	public void setUp() throws Exception
	{
		// Services are bound before any screen or request starts, so that RoboSpice managers
		// started later reach working binders.
		TestSupport.bindServices();
		server = TestSupport.startServer();
		// The sign-in runs through the app's own requests and leaves a session in org-expo
		// current; following the event later stores org-expo as the org id.
		TestSupport.signIn("guest", "guest-pass", "org-expo");
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	@Test
	public void followsTheEventAndChosenGroupsThenShowsThemOnReopening() throws Exception
	{
		ManageSubscriptionActivity screen = open();
		Switch follow = (Switch) screen.findViewById(R.id.followEventSwitch);
		assertFalse(follow.isChecked());
		// The adapter counts one row more than there are groups, e.g. 4 rows for the 3 expo
		// groups.
		assertEquals(3, list(screen).getAdapter().getCount() - 1);	// the footer

		follow.setChecked(true);
		click(screen, "g-expo-alerts");
		click(screen, "g-expo-team");
		// The result code says the screen sent changes; the stored ids are then read from the
		// server.
		done(screen, ManageSubscriptionActivity.RESULT_SUBSCRIPTIONS_UPDATED);
		assertEquals(set("org-expo"), subscribed("orgIds"));
		assertEquals(set("g-expo-alerts", "g-expo-team"), subscribed("groupIds"));

		// A new screen loads its state anew from the server, not from the screen before it.
		screen = open();
		follow = (Switch) screen.findViewById(R.id.followEventSwitch);
		assertTrue(follow.isChecked());
		// Two groups are chosen at this point, so the switch stays on and cannot be turned off.
		assertFalse("locked while groups are chosen", follow.isEnabled());
		assertTrue(checked(screen, "g-expo-team"));
		assertFalse(checked(screen, "g-expo-volunteers"));

		// Unticking team and ticking volunteers must replace the stored group set while alerts
		// stays.
		click(screen, "g-expo-team");
		click(screen, "g-expo-volunteers");
		done(screen, ManageSubscriptionActivity.RESULT_SUBSCRIPTIONS_UPDATED);
		assertEquals(set("org-expo"), subscribed("orgIds"));
		assertEquals(set("g-expo-alerts", "g-expo-volunteers"), subscribed("groupIds"));
	}

	@Test
	public void editsStayWhenTheScreenComesBackWithoutBeingRecreated() throws Exception
	{
		// The controller is kept so that the same activity instance can be paused and resumed
		// without being recreated.
		ActivityController<ManageSubscriptionActivity> controller = Robolectric.buildActivity(ManageSubscriptionActivity.class).setup();
		ManageSubscriptionActivity screen = open(controller);
		((Switch) screen.findViewById(R.id.followEventSwitch)).setChecked(true);
		click(screen, "g-expo-team");
		// The screen leaves and returns with its instance kept; its unsaved choices must survive
		// any reload it starts on return.
		controller.pause().stop().restart().resume();

		// The subscription service runs one request at a time: once this query is answered, any
		// that the screen sent on its return has been answered too.
		SpiceSubscriptionApi api = new SpiceSubscriptionApi();
		// Given the app's device token store, the query concerns the same device as the screen.
		api.setDeviceTokenStore(((TokKnoxApplication) RuntimeEnvironment.getApplication()).getDeviceTokenStore());
		// A one-element array lets the anonymous listener set a flag that the waiting lambda
		// reads.
		final boolean[] answered = new boolean[1];
		api.addListener(new SubscriptionApi.SimpleSubscriptionApiListener()
		{
			@Override
			public void onSubscribedEventsLoaded(@NonNull SubscriptionApi api, @NonNull StringSet eventIds)
			{
				answered[0] = true;
			}
		});
		api.start(screen);
		api.getEventSubscriptions(false);
		TestSupport.waitUntil(() -> answered[0]);
		// Stopped here so its manager does not outlive the test.
		api.stop();

		// The tick made before leaving must still be shown.
		assertTrue(checked(screen, "g-expo-team"));
	}

	private static ManageSubscriptionActivity open() throws Exception
	{
		return open(Robolectric.buildActivity(ManageSubscriptionActivity.class).setup());
	}

	private static ManageSubscriptionActivity open(ActivityController<ManageSubscriptionActivity> controller) throws Exception
	{
		final ManageSubscriptionActivity screen = controller.get();
		// Child 1 is the loaded content; until it shows, the switch and the list do not yet
		// reflect the server's data.
		TestSupport.waitUntil(() -> ((ViewSwitcher) screen.findViewById(R.id.viewSwitcher)).getDisplayedChild() == 1);
		return screen;
	}

	private static ListView list(ManageSubscriptionActivity screen)
	{
		return (ListView) screen.findViewById(android.R.id.list);
	}

	/**
	 * Matches the adapter item equal to the id and fails the test when no row has it.
	 */
	private static int position(ManageSubscriptionActivity screen, String groupId)
	{
		ListAdapter adapter = list(screen).getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (groupId.equals(adapter.getItem(i)))
				return i;
		throw new AssertionError("No row of " + groupId);
	}

	private static void click(ManageSubscriptionActivity screen, String groupId)
	{
		int position = position(screen, groupId);
		// No row view is built; only the position, also passed as the id, reaches the click
		// listener.
		list(screen).performItemClick(null, position, position);
	}

	private static boolean checked(ManageSubscriptionActivity screen, String groupId)
	{
		ListView list = list(screen);
		// The row view is built anew from the adapter, so its CheckBox shows the current choice
		// for that group.
		return ((CheckBox) list.getAdapter().getView(position(screen, groupId), null, list)).isChecked();
	}

	private static void done(final ManageSubscriptionActivity screen, int result) throws Exception
	{
		// The screen saves and finishes on its own after the press, so the wait polls isFinishing.
		shadowOf(screen).clickMenuItem(R.id.action_done);
		TestSupport.waitUntil(screen::isFinishing);
		assertEquals(result, shadowOf(screen).getResultCode());
	}

	private Set<String> subscribed(String field) throws Exception
	{
		// The device token is the id under which the server stores this device's subscriptions.
		String deviceId = ((TokKnoxApplication) RuntimeEnvironment.getApplication()).getDeviceTokenStore().getToken();
		Set<String> ids = new HashSet<>();
		// Gathers ids from the named field of every stored record with this device id; no such
		// record gives an empty set.
		for (JsonElement device : server.list("subscriptions"))
			if (((JsonObject) device).get("deviceId").getAsString().equals(deviceId))
				for (JsonElement id : (JsonArray) ((JsonObject) device).get(field))
					ids.add(id.getAsString());
		return ids;
	}

	private static Set<String> set(String... ids)
	{
		return new HashSet<>(Arrays.asList(ids));
	}
}
