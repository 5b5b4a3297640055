/*
 * Tests of SpiceSubscriptionApi against the ApiServer, as a signed-in guest of org-expo. setUp
 * adds one listener that logs each success or failure into heard as a string, with group ids
 * sorted so that the text is stable, and then starts the API. The tests wait for heard to reach a
 * given size and then compare its contents. tearDown stops the API before the server.
 */
package com.valrenex.blast.subscription.robospice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.support.annotation.NonNull;

import com.valrenex.blast.subscription.model.SubscriptionApi;
import com.valrenex.stubs.server.ApiServer;
import com.valrenex.testing.TestSupport;
import com.valrenex.tokknox.TokKnoxApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SpiceSubscriptionApiTest
{
	private ApiServer server;
	/**
	 * Started in setUp on the application and stopped in tearDown; tests may add further listeners
	 * to it.
	 */
	private SpiceSubscriptionApi api;
	/** What the listener heard, in order: "kind ids". */
	private final List<String> heard = new ArrayList<>();

	@Before
	public void setUp() throws Exception
	{
		TestSupport.bindServices();
		server = TestSupport.startServer();
		TestSupport.signIn("guest", "guest-pass", "org-expo");
		Application app = RuntimeEnvironment.getApplication();
		api = new SpiceSubscriptionApi();
		api.setDeviceTokenStore(((TokKnoxApplication) app).getDeviceTokenStore());
		// Each callback appends exactly one entry, so the size of heard counts finished outcomes.
		api.addListener(new SubscriptionApi.SimpleSubscriptionApiListener()
		{
			@Override
			public void onSubscribeEventSucceeded(@NonNull SubscriptionApi api, @NonNull String eventId, @NonNull String requestKey)
			{
				heard.add("event " + eventId);
			}

			@Override
			public void onSubscribeGroupsSucceeded(@NonNull SubscriptionApi api, @NonNull Set<String> groupIds, @NonNull String requestKey)
			{
				// A Set has no fixed order, so ids are sorted first: {team, alerts} gives
				// [g-expo-alerts, g-expo-team].
				heard.add("subscribed " + sorted(groupIds));
			}

			@Override
			public void onSubscribeGroupsFailed(@NonNull SubscriptionApi api, @NonNull Set<String> groupIds, Exception e)
			{
				heard.add("failed " + sorted(groupIds));
			}
		});
		api.start(app);
	}

	@After
	public void tearDown()
	{
		api.stop();
		server.stop();
	}

	@Test
	public void aRefusedIdFailsAloneWhileTheOthersAreKept() throws Exception
	{
		// One id the server refuses among two it accepts gives two outcomes: a success for the
		// accepted pair and a failure for the refused id alone.
		api.subscribeGroups(new HashSet<>(Arrays.asList("g-expo-team", "g-nowhere", "g-expo-alerts")));
		TestSupport.waitUntil(() -> heard.size() == 2);

		// The success must be heard before the failure.
		assertEquals(Arrays.asList("subscribed [g-expo-alerts, g-expo-team]", "failed [g-nowhere]"), heard);
		// Generic arrays cannot be created, so a raw Set array holds the result for the lambda.
		final Set<String>[] onServer = new Set[1];
		api.addListener(new SubscriptionApi.SimpleSubscriptionApiListener()
		{
			@Override
			public void onSubscribedGroupsLoaded(@NonNull SubscriptionApi api, @NonNull Set<String> groupIds)
			{
				onServer[0] = groupIds;
			}
		});
		// The server is queried again to check that exactly the accepted ids were stored.
		api.getGroupSubscriptions(false);
		TestSupport.waitUntil(() -> onServer[0] != null);
		assertEquals(new HashSet<>(Arrays.asList("g-expo-team", "g-expo-alerts")), onServer[0]);
	}

	@Test
	public void onlyOneRequestOfEachKindRunsAtATime() throws Exception
	{
		api.subscribeGroups(Collections.singleton("g-expo-team"));
		// isSubscribing is already true right after the call, before any looper has run.
		assertTrue("a group subscription alone is pending", api.isSubscribing());
		try
		{
			// A second group request while one is pending must throw at once.
			api.subscribeGroups(Collections.singleton("g-expo-alerts"));
			fail("a second group subscription while one runs");
		}
		catch (UnsupportedOperationException expected)
		{
		}
		api.subscribeEvent("org-expo");	// another kind may run beside it
		// Two entries: the first group request and the event subscription.
		TestSupport.waitUntil(() -> heard.size() == 2);

		api.subscribeGroups(Collections.singleton("g-expo-alerts"));	// free again once done
		TestSupport.waitUntil(() -> heard.size() == 3);
		// Compared as sets, since the group and event replies may arrive in either order.
		assertEquals(new HashSet<>(Arrays.asList("subscribed [g-expo-team]", "event org-expo", "subscribed [g-expo-alerts]")), new HashSet<>(heard));
	}

	private static String sorted(Set<String> ids)
	{
		List<String> list = new ArrayList<>(ids);
		Collections.sort(list);
		return list.toString();
	}
}
