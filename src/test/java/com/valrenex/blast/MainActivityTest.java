/*
 * Robolectric tests of MainActivity's startup, navigation drawer and module switching against a
 * stub API server. setUp binds services and starts the server before each test. tearDown stops the
 * server and clears the current Session, so no signed-in state carries over to the next test. The
 * tests read the shown content through the fragment tagged ContentFragment and read drawer rows
 * straight from the adapter. Row 0 is the event header and the later rows are module entries.
 */
package com.valrenex.blast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.valrenex.blast.feed.FeedFragment;
import com.valrenex.blast.navigation.NavigationDrawerFragment;
import com.valrenex.blast.nep.SignInEventActivityTest;
import com.valrenex.stubs.server.ApiServer;
import com.valrenex.testing.TestSupport;
import com.valrenex.tokknox.browser.BrowserFragment;
import com.valrenex.tokknox.users.model.Module;
import com.valrenex.tokknox.users.model.Organization;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.DateUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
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

	private static Fragment content(MainActivity activity)
	{
		return activity.getSupportFragmentManager().findFragmentByTag("ContentFragment");
	}

	private static String row(ListView drawer, int position)
	{
		View row = drawer.getAdapter().getView(position, null, drawer);
		// Row 0 uses a header layout whose label has the id teamName, while the other rows use
		// text.
		return ((TextView) row.findViewById(position == 0 ? R.id.teamName : R.id.text)).getText().toString();
	}

	@Test
	public void choosingAnEventOpensItsFirstModuleWithTheDrawerWhoseHeaderGoesBack() throws Exception
	{
		final com.valrenex.blast.nep.SignInEventActivity events = Robolectric.buildActivity(
				com.valrenex.blast.nep.SignInEventActivity.class, SignInEventActivityTest.startAsGuest()).setup().get();
		// Waits until the event list has loaded both events from the stub server before clicking
		// one.
		TestSupport.waitUntil(() -> SignInEventActivityTest.rows(events).size() == 2);
		ListView list = (ListView) events.findViewById(android.R.id.list);
		list.performItemClick(list.getChildAt(2), 2, 2);	// the expo, below the padding header and the marathon
		// Choosing an event finishes the picker and stores the event's organization in the
		// session, which the next assertion checks.
		TestSupport.waitUntil(events::isFinishing);
		assertEquals("org-expo", Session.getCurrent().getOrgId());

		Intent next = shadowOf(events).getNextStartedActivity();
		// Builds MainActivity from the intent the picker started, as the app would.
		final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		TestSupport.waitUntil(() -> content(main) != null);
		// The event's first module opens on start, so the title and the content are its Alerts
		// feed.
		assertEquals("Alerts", main.getTitle().toString());
		assertTrue(content(main) instanceof FeedFragment);

		ListView drawer = (ListView) main.findViewById(R.id.navigation_drawer);
		// One header row plus five module rows for this event.
		assertEquals(6, drawer.getAdapter().getCount());
		assertEquals("City Expo", row(drawer, 0));
		assertEquals("Alerts", row(drawer, 1));
		assertEquals("Team Messages", row(drawer, 2));
		assertEquals("Expo Website", row(drawer, 3));
		assertEquals("Settings", row(drawer, 4));
		assertEquals("Help", row(drawer, 5));

		// Clicking the header row goes back to event selection instead of opening a module.
		drawer.performItemClick(null, 0, 0);
		assertEquals(com.valrenex.blast.nep.SignInEventActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void withoutSessionGoesBackToTheSplash()
	{
		// Without a session MainActivity finishes immediately and launches the splash screen.
		Session.setCurrent(RuntimeEnvironment.getApplication(), null);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(main.isFinishing());
		assertEquals(SplashActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void modulesOpenTheirFeedsOrPage()
	{
		// Builds a session in memory whose organization data has alert and team group ids, giving
		// the feed modules groups to open.
		Session session = new Session("u-guest", "guest", "Guest", "sid=none");
		Organization.Data data = new Organization.Data();
		data.alertGroupId = "g-alerts";
		data.teamGroupId = "g-team";
		session.setOrgInformation("org-x", "X", data, 0, DateUtils.UNIX_EPOCH);
		Session.setCurrent(RuntimeEnvironment.getApplication(), session);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		NavigationDrawerFragment drawer = (NavigationDrawerFragment) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		Gson gson = new Gson();

		// The team-updates module opens a chat feed on the alert group, while the messages module
		// below opens one on the team group. Both are checked through the literal argument key.
		main.onModuleSelected(drawer, gson.fromJson("{id:'com.valrenex.gps.teamUpdates',name:'Updates'}", Module.class));
		main.getSupportFragmentManager().executePendingTransactions();
		assertEquals("g-alerts", content(main).getArguments().getString("FragArgKeys.Chat.OtherPartyId"));
		assertEquals("Updates", main.getTitle().toString());

		main.onModuleSelected(drawer, gson.fromJson("{id:'com.valrenex.gps.messages',name:'Team'}", Module.class));
		main.getSupportFragmentManager().executePendingTransactions();
		assertEquals("g-team", content(main).getArguments().getString("FragArgKeys.Chat.OtherPartyId"));

		// A web module passes its url parameter to BrowserFragment as the home URL and takes the
		// module name as the title.
		main.onModuleSelected(drawer, gson.fromJson("{id:'com.valrenex.gps.web',name:'Site',params:{url:'https://example.com/'}}", Module.class));
		main.getSupportFragmentManager().executePendingTransactions();
		assertTrue(content(main) instanceof BrowserFragment);
		assertEquals("https://example.com/", content(main).getArguments().getString("BrowserFrag.homeUrl"));
		assertEquals("Site", main.getTitle().toString());

		// An unknown module, and a feed module without its group, leave the content as it is
		Fragment shown = content(main);
		main.onModuleSelected(drawer, gson.fromJson("{id:'com.valrenex.gps.other',name:'Other'}", Module.class));
		data.alertGroupId = null;
		main.onModuleSelected(drawer, gson.fromJson("{id:'com.valrenex.gps.alerts',name:'Alerts'}", Module.class));
		main.getSupportFragmentManager().executePendingTransactions();
		// The same fragment instance and the earlier title show that neither selection replaced
		// the content.
		assertEquals(shown, content(main));
		assertEquals("Site", main.getTitle().toString());
	}
}
