/*
 * Hosts HomeFragment in a FragmentActivity with a dashboard that Gson parses from DASHBOARD, then
 * checks its child fragments. These are a WallpaperFragment and a ViewPager whose page 0 is a
 * NavigationFragment with one button per module and whose page 1 is an OrgBrowserFragment that
 * loads the web module's URL. The button background colour depends on whether a custom wallpaper
 * file exists, and this must still hold after the activity is recreated. setUp signs a guest in to
 * org-expo on a fresh stub server before building the activity. The helpers look the home fragment
 * up by the tag "home" on each call, so they keep working across recreation.
 */
package com.valrenex.tokknox.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.valrenex.stubs.server.ApiServer;
import com.valrenex.testing.TestSupport;
import com.valrenex.tokknox.browser.OrgBrowserFragment;
import com.valrenex.tokknox.coreui.R;
import com.valrenex.tokknox.users.model.Organization;
import com.valrenex.tokknox.utils.ViewPagerUtils;
import com.valrenex.tokknox.wallpaper.WallpaperFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest
{
	/**
	 * The JSON uses unquoted keys and single quotes. It holds a module without params and a web
	 * module whose url param feeds the browser page, and the buttons appear in this order.
	 */
	private static final String DASHBOARD = "{modules: [{id: 'com.valrenex.gps.alerts', name: 'Alerts'},"
			+ " {id: 'com.valrenex.gps.web', name: 'Expo Website', params: {url: 'https://example.com/city-expo'}}]}";

	private ApiServer server;
	private ActivityController<FragmentActivity> controller;

	@Before
	public void setUp() throws Exception
	{
		TestSupport.bindServices();
		server = TestSupport.startServer();
		TestSupport.signIn("guest", "guest-pass", "org-expo");
		// setup() takes the activity through to resumed before any fragment is added.
		controller = Robolectric.buildActivity(FragmentActivity.class).setup();
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	/** Hosts the home as a caller of the core would. */
	private HomeFragment showHome()
	{
		controller.get().getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, HomeFragment.newInstance(new Gson().fromJson(DASHBOARD, Organization.Dashboard.class)), "home")
				.commit();
		// Idling runs the commit and lets the home create its child fragments.
		shadowOf(Looper.getMainLooper()).idle();
		return home();
	}

	private HomeFragment home()
	{
		return (HomeFragment) controller.get().getSupportFragmentManager().findFragmentByTag("home");
	}

	private static ViewPager pager(HomeFragment home)
	{
		return (ViewPager) home.getView().findViewById(R.id.pager);
	}

	private static LinearLayout buttons(HomeFragment home)
	{
		// The pager's page 0 is reached through the home's child fragment manager, because the
		// pager's pages are children of the home.
		NavigationFragment nav = (NavigationFragment) ViewPagerUtils.getFragment(pager(home), home.getChildFragmentManager(), 0);
		return (LinearLayout) nav.getView().findViewById(R.id.moduleButtons);
	}

	private int buttonColor(HomeFragment home)
	{
		// Reads the first button's background, which must be a plain ColorDrawable for the cast to
		// succeed.
		return ((ColorDrawable) buttons(home).getChildAt(0).getBackground()).getColor();
	}

	@Test
	public void homeShowsNavigationOverTheWallpaperAndSwipesToTheBrowser() throws Exception
	{
		HomeFragment home = showHome();

		WallpaperFragment wallpaper = (WallpaperFragment) home.getChildFragmentManager().findFragmentByTag("WallpaperFragment");
		// With no custom wallpaper file, the wallpaper image comes from the default drawable.
		assertEquals(R.drawable.wallpaper_default, shadowOf(((ImageView) wallpaper.getView()).getDrawable()).getCreatedFromResId());
		assertEquals(0, pager(home).getCurrentItem());
		assertEquals("Alerts", ((Button) buttons(home).getChildAt(0)).getText().toString());
		assertEquals("Expo Website", ((Button) buttons(home).getChildAt(1)).getText().toString());
		assertEquals(home.getResources().getColor(R.color.dashboard_button_default), buttonColor(home));

		pager(home).setCurrentItem(1);
		final OrgBrowserFragment browser = (OrgBrowserFragment) ViewPagerUtils.getFragment(pager(home), home.getChildFragmentManager(), 1);
		// The browser page loads asynchronously, so the test polls until its title matches the
		// module name.
		TestSupport.waitUntil(() -> "Expo Website".equals(browser.getTitle()));
		assertEquals("https://example.com/city-expo", shadowOf((WebView) browser.getView()).getLastLoadedUrl());

		// Back on page 1 is consumed and returns to page 0; on page 0 it returns false, leaving
		// the press to the caller.
		assertTrue(home.handleBackPressed());
		assertEquals(0, pager(home).getCurrentItem());
		assertFalse(home.handleBackPressed());
	}

	@Test
	public void customWallpaperMakesTheButtonsSemiTransparentAcrossRecreation() throws Exception
	{
		// Copies the default image into the custom wallpaper file before the home is shown, so the
		// home starts with a custom wallpaper. The source path is relative to the working
		// directory.
		Files.write(WallpaperFragment.getCustomWallpaperFile(controller.get()).toPath(),
				Files.readAllBytes(new java.io.File("src/main/res/drawable/wallpaper_default.png").toPath()));
		int semiTransparent = controller.get().getResources().getColor(R.color.dashboard_button_semi_transparent);
		assertEquals(semiTransparent, buttonColor(showHome()));

		// After recreation the looper is idled and the home is looked up again by its tag.
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(semiTransparent, buttonColor(home()));

		// Calling onDefaultWallpaperLoaded directly switches the buttons back to the default
		// colour.
		home().onDefaultWallpaperLoaded();
		assertEquals(home().getResources().getColor(R.color.dashboard_button_default), buttonColor(home()));
	}
}
