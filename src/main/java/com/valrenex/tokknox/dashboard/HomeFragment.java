/*
 * Hosts the dashboard home screen: a two-page ViewPager with a navigation page and an organization
 * browser page, plus a wallpaper child fragment. The default dashboard travels through the
 * fragment arguments as Gson JSON and is decoded when the adapter builds the navigation page. The
 * wallpaper callbacks set a shared button style, which is saved across recreation, passed to newly
 * built navigation pages and pushed to an existing one. The host forwards back presses, bookmark
 * jumps and settings updates, and each is routed to the matching page fragment.
 */
package com.valrenex.tokknox.dashboard;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.valrenex.tokknox.TokKnoxApplication;
import com.valrenex.tokknox.analytics.AnalyticsService;
import com.valrenex.tokknox.browser.OrgBrowserFragment;
import com.valrenex.tokknox.coreui.R;
import com.valrenex.tokknox.users.model.Organization;
import com.valrenex.tokknox.utils.ViewPagerUtils;
import com.valrenex.tokknox.wallpaper.WallpaperFragment;
import com.viewpagerindicator.PageIndicator;

import org.apache.commons.lang3.StringUtils;

public class HomeFragment extends Fragment {
    /** Key for retrieving the default dashboard from the fragment arguments. */
    private static final String ARGS_KEY_DEFAULT_DASHBOARD = "ArgsKey.defaultDashboard";
    /** Key for retrieving the button style from the state. */
    private static final String STATE_KEY_BUTTON_STYLE = "StateKey.buttonStyle";
    /** Child fragment page indices. */
    private static final int NAVIGATION_FRAGMENT_PAGE_INDEX = 0;
    private static final int BROWSER_FRAGMENT_PAGE_INDEX = 1;
    /** Fragment instance tags. */
    private static final String FRAGMENT_WALLPAPER = "WallpaperFragment";

    /**
     * The dashboard is held in the arguments bundle as a JSON string. getItem decodes it with Gson
     * each time the navigation page is built.
     */
    public static HomeFragment newInstance(@NonNull Organization.Dashboard defaultDashboard) {
        Bundle args = new Bundle();
        String json = new Gson().toJson(defaultDashboard);
        args.putString(ARGS_KEY_DEFAULT_DASHBOARD, json);
        HomeFragment frag = new HomeFragment();
        frag.setArguments(args);
        return frag;
    }

    private PagerAdapter pagerAdapter;
    private ViewPager viewPager;
    /**
     * Read by getItem when the navigation page is built, which is why onCreate restores it before
     * creating the adapter.
     */
    private NavigationFragment.ButtonStyle buttonStyle = NavigationFragment.ButtonStyle.DEFAULT;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The wallpaper fragment is added only on first creation. After recreation the child
        // fragment manager restores it, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            Fragment frag = new WallpaperFragment();
            getChildFragmentManager().beginTransaction()
                                     .replace(R.id.wallpaperFragment, frag, FRAGMENT_WALLPAPER)
                                     .commit();
        } else {
            // Only non-default styles are saved, so a missing key falls back to DEFAULT's ordinal.
            // The ordinal indexes values(), so reordering the enum would change which style a
            // saved state restores.
            buttonStyle = NavigationFragment.ButtonStyle.values()[savedInstanceState.getInt(STATE_KEY_BUTTON_STYLE, NavigationFragment.ButtonStyle.DEFAULT.ordinal())];
        }

        pagerAdapter = new HomeScreenPagerAdapter(getChildFragmentManager());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (NavigationFragment.ButtonStyle.DEFAULT != buttonStyle) {
            outState.putInt(STATE_KEY_BUTTON_STYLE, buttonStyle.ordinal());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_home, container, false);
        viewPager = (ViewPager) layout.findViewById(R.id.pager);
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewPager.setAdapter(pagerAdapter);
        PageIndicator pageIndicator = (PageIndicator) view.findViewById(R.id.pageIndicator);
        pageIndicator.setViewPager(viewPager);
        pageIndicator.setCurrentItem(viewPager.getCurrentItem());
        pageIndicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Each time the browser page becomes current, its web view is shown. When an
                // analytics service is registered, a screen view is also recorded, titled by the
                // current bookmark title, or by the browser title string if that title is null or
                // blank.
                if (BROWSER_FRAGMENT_PAGE_INDEX == position) {
                    OrgBrowserFragment frag = (OrgBrowserFragment) ViewPagerUtils.getFragment(viewPager, getChildFragmentManager(), position);
                    frag.showWebView();
                    AnalyticsService analytics = (AnalyticsService) ((TokKnoxApplication) getActivity().getApplication()).getService("Analytics");
                    if (analytics != null) {
                        // Get the browser bookmark title, this is the best we can get for screen title
                        String title = frag.getTitle();
                        if (!StringUtils.isNotBlank(title)) {
                            title = getString(R.string.fragment_browser_title);
                        }
                        analytics.recordScreenView(title, "Browser");
                    }
                }
            }
        });
    }

    /**
     * Steps one page back and returns true, e.g. from page 1 to page 0 with animation. On page 0
     * it returns false so the caller applies its own back handling.
     */
    public boolean handleBackPressed() {
        boolean handled = true;
        int curPage = viewPager.getCurrentItem();
        if (curPage > NAVIGATION_FRAGMENT_PAGE_INDEX) {
            viewPager.setCurrentItem(curPage-1, true);
        } else {
            // If we're on the first page then we don't handle this back press
            handled = false;
        }

        return handled;
    }

    /**
     * The position is passed on to the browser page unchanged; nothing happens if that page
     * fragment is not found.
     */
    public void goToBookmark(int position) {
        OrgBrowserFragment frag = (OrgBrowserFragment) ViewPagerUtils.getFragment(viewPager, getChildFragmentManager(), BROWSER_FRAGMENT_PAGE_INDEX);
        if (frag != null) {
            frag.goToBookmark(position);
        }
    }

    /**
     * Both wallpaper callbacks update the stored style before touching the navigation page, so a
     * navigation page built later still gets the current style through getItem.
     */
    public void onDefaultWallpaperLoaded() {
        buttonStyle = NavigationFragment.ButtonStyle.DEFAULT;
        NavigationFragment frag = (NavigationFragment) ViewPagerUtils.getFragment(viewPager, getChildFragmentManager(), NAVIGATION_FRAGMENT_PAGE_INDEX);
        if (frag != null) {
            frag.setButtonStyle(buttonStyle);
        }
    }

    public void onCustomWallpaperLoaded() {
        buttonStyle = NavigationFragment.ButtonStyle.SEMI_TRANSPARENT;
        NavigationFragment frag = (NavigationFragment) ViewPagerUtils.getFragment(viewPager, getChildFragmentManager(), NAVIGATION_FRAGMENT_PAGE_INDEX);
        if (frag != null) {
            frag.setButtonStyle(buttonStyle);
        }
    }

    /**
     * Called after I updated my user settings info.
     */
    public void onSettingsUpdated() {
        // Update the user avatar image at the Navigation Bar
        NavigationFragment frag = (NavigationFragment) ViewPagerUtils.getFragment(viewPager, getChildFragmentManager(), NAVIGATION_FRAGMENT_PAGE_INDEX);
        if (frag != null) {
            frag.refreshUserAvatar();
        }
    }

    /**
     * Adapter class for populating pages in the home screen.
     */
    private class HomeScreenPagerAdapter extends FragmentPagerAdapter {
        public HomeScreenPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Called only for pages the child fragment manager does not already hold. Any position
         * other than the two that getCount reports throws.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            if (position == NAVIGATION_FRAGMENT_PAGE_INDEX) {
                String json = getArguments().getString(ARGS_KEY_DEFAULT_DASHBOARD);
                Organization.Dashboard defaultDashboard = new Gson().fromJson(json, Organization.Dashboard.class);
                fragment = NavigationFragment.newInstance(defaultDashboard, buttonStyle);
            } else if (BROWSER_FRAGMENT_PAGE_INDEX == position) {
                fragment = new OrgBrowserFragment();
            } else {
                throw new IllegalArgumentException("Position " + position + " is not recognized");
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

    }
}
