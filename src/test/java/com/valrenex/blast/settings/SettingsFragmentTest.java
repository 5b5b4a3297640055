/*
 * Robolectric tests of the settings screen. open makes a Session with a chosen role current and
 * builds SettingsFragmentActivity, and the test then finds its PreferenceFragment under the tag
 * "ContentFragment". click taps rows through the fragment's ListView, as a user would. Started
 * activities are read from the shadow activity and not run, except the web page screen, which is
 * built from the captured intent so that its WebView's URL can be fetched from the ApiServer. Only
 * the first test starts a server, so tearDown stops it only when one exists.
 */
package com.valrenex.blast.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.nispok.snackbar.SnackbarManager;
import com.valrenex.blast.R;
import com.valrenex.stubs.server.ApiServer;
import com.valrenex.testing.TestSupport;
import com.valrenex.tokknox.settings.ChangePasswordActivity;
import com.valrenex.tokknox.settings.DisplayWebpageActivity;
import com.valrenex.tokknox.settings.SettingsFragmentActivity;
import com.valrenex.tokknox.users.model.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest
{
	/**
	 * Set only by the test that needs HTTP; it stays null otherwise, which tearDown checks.
	 */
	private ApiServer server;

	@Before
	public void setUp()
	{
		// SnackbarManager holds its current snackbar statically, so dismissing it first keeps a
		// snackbar from an earlier test from satisfying the wait for the clear-cache message.
		SnackbarManager.dismiss();
	}

	@After
	public void tearDown()
	{
		if (server != null)
			server.stop();
	}

	@Test
	public void showsVersionOpensServedPagesAndClearsTheCache() throws Exception
	{
		// The server must be up before the pages open, since each page's URL is fetched over HTTP
		// below.
		server = TestSupport.startServer();
		SettingsFragmentActivity activity = open("guest", "guest");
		PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentByTag("ContentFragment");

		assertEquals("1.0", fragment.findPreference("pref_key_version").getSummary());

		// Both rows behave alike: a tap starts DisplayWebpageActivity, which takes the row's title
		// and loads a page whose body contains that title.
		for (String key : new String[] {"pref_key_terms_of_service", "pref_key_privacy_policy"})
		{
			Preference pref = fragment.findPreference(key);
			click(fragment, pref);
			// Robolectric only records the intent; building the activity from it next is what runs
			// the page screen.
			Intent intent = shadowOf(activity).getNextStartedActivity();
			DisplayWebpageActivity page = Robolectric.buildActivity(DisplayWebpageActivity.class, intent).setup().get();
			assertEquals(pref.getTitle(), page.getTitle());
			// The page's content fragment view is itself the WebView, hence the cast.
			WebView webView = (WebView) page.getSupportFragmentManager().findFragmentByTag("ContentFragment").getView();
			String url = shadowOf(webView).getLastLoadedUrl();
			// Robolectric's WebView records the URL but loads nothing, so the URL is fetched
			// directly to check that the server answers 200 and serves the page.
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			assertEquals(200, connection.getResponseCode());
			// The \A delimiter makes Scanner return the whole stream as one token.
			assertTrue(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next().contains(pref.getTitle()));
		}

		File cached = new File(activity.getCacheDir(), "cached.bin");
		// createNewFile returns false if the file already exists, and the deletion check below
		// would then prove nothing.
		assertTrue(cached.createNewFile());
		click(fragment, fragment.findPreference("pref_key_clear_cache"));
		// The message may appear only after background work, so waitUntil runs the looper until it
		// shows; the file check comes after it.
		TestSupport.waitUntil(() -> SnackbarManager.getCurrentSnackbar() != null);
		assertEquals(activity.getString(R.string.info_msg_clear_cache), SnackbarManager.getCurrentSnackbar().getText().toString());
		assertFalse(cached.exists());
	}

	@Test
	public void accountEntriesShowForStaffOnly() throws Exception
	{
		// A guest session gets neither account row, so findPreference returns null for both.
		PreferenceFragment guest = (PreferenceFragment) open("guest", "guest").getFragmentManager().findFragmentByTag("ContentFragment");
		assertNull(guest.findPreference("pref_key_account"));
		assertNull(guest.findPreference("pref_key_change_password"));

		// open uses the login as both name arguments of the Session, and the account row's summary
		// shows it.
		SettingsFragmentActivity activity = open("staff@example.com", "staff");
		PreferenceFragment staff = (PreferenceFragment) activity.getFragmentManager().findFragmentByTag("ContentFragment");
		Preference account = staff.findPreference("pref_key_account");
		assertEquals("staff@example.com", account.getSummary());

		// Tapping the account row reopens SettingsFragmentActivity itself with EXTRA_SHOW_ACCOUNT
		// set, not a separate screen.
		click(staff, account);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingsFragmentActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra(SettingsFragmentActivity.EXTRA_SHOW_ACCOUNT, false));

		click(staff, staff.findPreference("pref_key_change_password"));
		assertEquals(ChangePasswordActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * The Session must be current before the activity is built, because the screen shows rows by
	 * its role; the first argument is built from the role, e.g. "u-staff".
	 */
	private static SettingsFragmentActivity open(String username, String role)
	{
		Session session = new Session("u-" + role, username, username, "sid=test");
		session.setRole(role);
		Session.setCurrent(RuntimeEnvironment.getApplication(), session);
		return Robolectric.buildActivity(SettingsFragmentActivity.class).setup().get();
	}

	/** Taps the preference's row in the settings list. */
	private static void click(PreferenceFragment fragment, Preference pref)
	{
		// The row is found by identity with the Preference object in the list adapter, so a
		// preference that is not listed is not found.
		ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) == pref)
			{
				// The click uses a freshly built row view, so the list's item click listener gets
				// the same arguments as from a real tap.
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				return;
			}
		// assertNotNull on null always fails, here with the key of the preference that has no row.
		assertNotNull("Not listed: " + pref.getKey(), null);
	}
}
