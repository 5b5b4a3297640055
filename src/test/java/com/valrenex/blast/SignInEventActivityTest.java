/*
 * Runs the guest event list screen under Robolectric against the stub API server. setUp binds
 * services and starts the server, and tearDown stops it and clears the current session so the
 * guest sign-in does not carry into later tests. The one test gets its setup from the same-named
 * test class in the nep package: it calls follow for the marathon organisation, starts the
 * activity with that class's guest intent, and reads rows and their texts. It then rewrites the
 * expo alert feed's entries on the server before checking the rows' names, dates, following
 * markers, unread count and search filtering.
 */
package com.valrenex.blast;

import static com.valrenex.blast.nep.SignInEventActivityTest.rows;
import static com.valrenex.blast.nep.SignInEventActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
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
import org.robolectric.android.controller.ActivityController;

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
		// Passing null removes the session that startAsGuest set up.
		Session.setCurrent(RuntimeEnvironment.getApplication(), null);
	}

	@Test
	public void baseListShowsNamesDatesMarksAndFiltersBySearch() throws Exception
	{
		com.valrenex.blast.nep.SignInEventActivityTest.follow(server, "org-marathon");
		// The expo's alert feed: one entry the guest has read, one he has not
		JsonArray entries = server.list("feedEntries");
		// Walking backward lets entries be removed without skipping the next index. Any entry
		// whose JSON text mentions the alert feed id is dropped, so only the two added below
		// belong to that feed.
		for (int i = entries.size() - 1; i >= 0; i--)
			if (entries.get(i).toString().contains("g-expo-alerts"))
				entries.remove(i);
		// e1 has no readBy and e2 lists u-guest, so the guest has exactly one unread entry, which
		// shows as "1" in the expo row's newIndicator.
		entries.add(new Gson().fromJson("{id:'e1',feedId:'g-expo-alerts'}", JsonObject.class));
		entries.add(new Gson().fromJson("{id:'e2',feedId:'g-expo-alerts',readBy:['u-guest']}", JsonObject.class));

		ActivityController<SignInEventActivity> controller = Robolectric.buildActivity(
				SignInEventActivity.class, com.valrenex.blast.nep.SignInEventActivityTest.startAsGuest());
		// The theme is set on the not-yet-created activity so that it is in place before setup()
		// runs onCreate.
		controller.get().setTheme(R.style.AppTheme_NoActionBar);
		final SignInEventActivity activity = controller.setup().get();
		// Rows load asynchronously, so the test waits first for both rows and then for the unread
		// count before reading any text.
		TestSupport.waitUntil(() -> rows(activity).size() == 2);
		TestSupport.waitUntil(() -> text(rows(activity).get(1), R.id.newIndicator).equals("1"));

		List<View> rows = rows(activity);
		assertEquals("Harbour Marathon", text(rows.get(0), R.id.name));
		// In the event's time zone (Hong Kong) it starts and ends on the same day
		assertEquals("Jun 1, 2030", text(rows.get(0), R.id.date));
		// The marathon row shows the following marker and the expo row hides it, which ties the
		// marker to the earlier follow call.
		assertEquals(View.VISIBLE, rows.get(0).findViewById(R.id.followingStatus).getVisibility());
		assertEquals("City Expo", text(rows.get(1), R.id.name));
		assertEquals("May 1, 2030 - May 3, 2030", text(rows.get(1), R.id.date));
		assertEquals(View.GONE, rows.get(1).findViewById(R.id.followingStatus).getVisibility());

		shadowOf(activity).clickMenuItem(R.id.action_search);
		EditText search = (EditText) activity.findViewById(R.id.searchText);
		// The search field is shown by making its parent visible.
		assertEquals(View.VISIBLE, ((View) search.getParent()).getVisibility());
		search.setText("expo");
		TestSupport.waitUntil(() -> rows(activity).size() == 1);
		assertEquals("City Expo", text(rows(activity).get(0), R.id.name));
		// Clearing the query brings back the full list of two rows.
		search.setText("");
		TestSupport.waitUntil(() -> rows(activity).size() == 2);
	}
}
