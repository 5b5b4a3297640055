/*
 * Checks the order of NavigationAdapter's items for an organization parsed from JSON with two
 * dashboard modules. The adapter is built while a Session with that organization is current, and
 * signOut clears the session after each test.
 */
package com.valrenex.blast.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.valrenex.blast.R;
import com.valrenex.tokknox.users.model.Module;
import com.valrenex.tokknox.users.model.Organization;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.DateUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NavigationAdapterTest
{
	/**
	 * Gson's lenient parsing accepts the unquoted keys and single quotes. The header is expected
	 * to show the en localized name "City Expo" rather than the plain name "Expo".
	 */
	private static final Organization ORG = new Gson().fromJson("{id:'o',extras:{event:{name:'Expo',"
			+ "localizedNames:[{locale:'en',text:'City Expo'}]},dashboard:{modules:["
			+ "{id:'com.valrenex.gps.alerts',name:'Alerts'},{id:'com.valrenex.gps.web',name:'Site'}]}}}", Organization.class);

	/**
	 * Builds a new row view for the position on each call, with no convertView to reuse.
	 */
	private static String text(NavigationAdapter adapter, int position, int id)
	{
		View row = adapter.getView(position, null, new FrameLayout(RuntimeEnvironment.getApplication()));
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@After
	public void signOut()
	{
		Session.setCurrent(RuntimeEnvironment.getApplication(), null);
	}

	@Test
	public void headerThenModulesThenSettingsAndHelp()
	{
		Session session = new Session("u-guest", "guest", "Guest", "sid=1");
		session.setOrgInformation("o", "Expo", null, 0, DateUtils.UNIX_EPOCH);
		Session.setCurrent(RuntimeEnvironment.getApplication(), session);
		// With true, the adapter has five items: a header at position 0 with a null item, the
		// modules at 1 and 2, and Settings and Help at 3 and 4, also null. With false, it has two
		// fewer, leaving 3.
		NavigationAdapter adapter = new NavigationAdapter(ORG, true);

		assertEquals(5, adapter.getCount());
		assertNull(adapter.getItem(0));
		assertEquals("Alerts", ((Module) adapter.getItem(1)).getName());
		assertEquals("Site", ((Module) adapter.getItem(2)).getName());
		assertNull(adapter.getItem(3));
		assertNull(adapter.getItem(4));
		assertEquals("City Expo", text(adapter, 0, R.id.teamName));
		assertEquals("Site", text(adapter, 2, R.id.text));
		assertEquals("Settings", text(adapter, 3, R.id.text));
		assertEquals("Help", text(adapter, 4, R.id.text));

		assertEquals(3, new NavigationAdapter(ORG, false).getCount());
	}
}
