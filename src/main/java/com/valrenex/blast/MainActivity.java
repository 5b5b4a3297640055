/*
 * Hosts the main screen: a navigation drawer fragment and a single content fragment kept under one
 * tag. The drawer fragment reports through the NavigationDrawerCallbacks methods, and
 * onModuleSelected picks a feed, messages or browser fragment by module ID and sets the title.
 * redirect sends the user to SplashActivity and finishes this activity when there is no session or
 * organization ID; onCreate and onNewIntent check it first. When the layout has no DrawerLayout,
 * the toggle is not built and the open and close helpers do nothing.
 */
package com.valrenex.blast;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.valrenex.blast.feed.FeedFragment;
import com.valrenex.blast.navigation.NavigationDrawerFragment;
import com.valrenex.blast.support.SendFeedbackActivity;
import com.valrenex.tokknox.TokKnoxActivity;
import com.valrenex.tokknox.app.ActivityLauncher;
import com.valrenex.tokknox.browser.BrowserFragment;
import com.valrenex.tokknox.settings.SettingsFragmentActivity;
import com.valrenex.tokknox.users.model.Module;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.TokKnoxLog;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class MainActivity extends TokKnoxActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {
    private static final String TAG = "MainActivity";

    /**
     * Preference key remembering whether the user has opened the drawer manually.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
    /**
     * The tag under which the one content fragment is added, replaced and looked up.
     */
    private static final String CONTENT_FRAGMENT_TAG = "ContentFragment";

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle drawerToggle;

    private DrawerLayout drawerLayout;
    private View navDrawerView;
    /**
     * Title shown by restoreActionBar; updated whenever content changes.
     */
    private CharSequence mTitle;
    /**
     * Loaded from preferences in onCreate, and set true on the first drawer open; onModuleSelected
     * closes the drawer only when it is true.
     */
    private boolean userLearnedDrawer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        final Toolbar appBar = (Toolbar) findViewById(R.id.appBar);
        setSupportActionBar(appBar);
        // The toolbar gets elevation in both layouts; without a drawer, the content and drawer
        // panes get the same elevation too.
        ViewCompat.setElevation(appBar, getResources().getDimension(R.dimen.material_app_bar_elevation));

        mTitle = getTitle();

        // Set up the drawer.
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Layouts without a DrawerLayout skip all of this, leaving drawerToggle and navDrawerView
        // null.
        if ( drawerLayout != null ) {
            ActionBar ab = getSupportActionBar();
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
            navDrawerView = findViewById(R.id.navigation_drawer);

            // ActionBarDrawerToggle ties together the the proper interactions
            // between the navigation drawer and the action bar app icon.
            drawerToggle = new ActionBarDrawerToggle(
                    this,                    /* host Activity */
                    drawerLayout,           /* DrawerLayout object */
                    appBar,  /* nav drawer icon to replace 'Up' caret */
                    R.string.content_desc_open_navigation_drawer,  /* "open drawer" description */
                    R.string.content_desc_close_navigation_drawer  /* "close drawer" description */
            ) {
                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    // Only the first open writes the preference; apply() saves it in the
                    // background.
                    if (!userLearnedDrawer) {
                        // The user manually opened the drawer; store this flag to prevent auto-showing the navigation drawer automatically in the future.
                        userLearnedDrawer = true;
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                        sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                    }

                    supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);
                    supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
                }
            };

            // Routing drawer events through the toggle keeps the toolbar icon in step with the
            // drawer.
            drawerLayout.setDrawerListener(drawerToggle);
        } else {
            ViewCompat.setElevation(findViewById(R.id.fragmentContent), getResources().getDimension(R.dimen.material_app_bar_elevation));
            ViewCompat.setElevation(findViewById(R.id.navigation_drawer), getResources().getDimension(R.dimen.material_app_bar_elevation));
        }

        // If redirect finished the activity, the drawer is not auto-opened.
        if (!redirect()) {
            if ( drawerLayout != null ) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                userLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);
                // savedInstanceState is null only on a fresh launch, so recreation such as
                // rotation does not reopen the drawer.
                if (!userLearnedDrawer && savedInstanceState == null) {
                    // The user hasn't manually opened the drawer and this is a new launch, so show the drawer on launch.
                    openDrawer();
                }
            }
        }
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Syncing after restore makes the toggle icon match a drawer that was restored open.
        if ( drawerToggle != null ) {
            // Sync the toggle state after onRestoreInstanceState has occurred.
            drawerToggle.syncState();
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        // A new intent re-checks the session, then drops the content fragment and resets the
        // title, so a later onContentLoaded finds no fragment and selects one again.
        if (!redirect()) {
            // Remove the current content fragment because there is a new intent
            FragmentManager fragMgr = getSupportFragmentManager();
            Fragment currentContentFrag = fragMgr.findFragmentByTag(CONTENT_FRAGMENT_TAG);

            if (currentContentFrag != null) {
                fragMgr.beginTransaction().remove(currentContentFrag).commit();
            }

            mTitle = getString(R.string.appconfig_app_name);
            setTitle(mTitle);
        }
    }

    @Override
    public void onContentLoaded(@NonNull NavigationDrawerFragment fragment, List<Module> modules) {
        // Select first module if no content fragment has been instantiated yet
        FragmentManager fragMgr = getSupportFragmentManager();
        Fragment currentContentFrag = fragMgr.findFragmentByTag(CONTENT_FRAGMENT_TAG);

        // Only selects when nothing is shown yet and at least one module exists; it passes index 1
        // to the drawer's selectItem.
        if (currentContentFrag == null && modules.size() > 0) {
            NavigationDrawerFragment frag = (NavigationDrawerFragment) fragMgr.findFragmentById(R.id.navigation_drawer);
            frag.selectItem(1);
        }
    }

    @Override
    public void onHeaderSelected(@NonNull NavigationDrawerFragment fragment) {
        TokKnoxLog.i(TAG, "Header selected");

        // Check if drawer is still open
        closeDrawer();

        // The activity to open is named in a string resource rather than by class.
        startActivity(ActivityLauncher.createActivityIntentFromResourceString(this, R.string.appconfig_sign_in_event_activity_class));
    }

    @Override
    public void onModuleSelected(@NonNull NavigationDrawerFragment fragment, @NonNull Module module) {
        // Check if drawer is still open
        if ( drawerLayout != null && userLearnedDrawer ) {
            closeDrawer();
        }

        String moduleId = module.getId();
        // IDs are compared ignoring case. Team updates and alerts both open a feed for the alert
        // group, messages opens a feed for the team group, web opens a browser, and any other ID
        // changes nothing.
        if (StringUtils.equalsIgnoreCase(moduleId, "com.valrenex.gps.teamUpdates") ||
            StringUtils.equalsIgnoreCase(moduleId, "com.valrenex.gps.alerts")) {
            // Check if alert group is assigned
            String alertGroupId = Session.getCurrent().getAlertGroupId();
            // A blank group ID only logs an error; the current content and title stay.
            if (StringUtils.isNotBlank(alertGroupId)) {
                FragmentManager fragMgr = getSupportFragmentManager();

                FeedFragment frag = FeedFragment.newInstance(alertGroupId);

                // Replacing under the same tag keeps exactly one content fragment for
                // onContentLoaded and onNewIntent to find.
                fragMgr.beginTransaction().replace(R.id.fragmentContent, frag, CONTENT_FRAGMENT_TAG).commit();

                mTitle = module.getName();
                setTitle(mTitle);

                // Both feed branches record the screen as "Event", while the web branch records
                // the module name.
                recordModuleView("Event");
            } else {
                TokKnoxLog.e(TAG, "Alert Group ID not found in session's org data!");
            }
        } else if (StringUtils.equalsIgnoreCase(moduleId, "com.valrenex.gps.messages")) {
            // Check if team group is assigned
            String teamGroupId = Session.getCurrent().getOrgData().teamGroupId;
            if (StringUtils.isNotBlank(teamGroupId)) {
                FragmentManager fragMgr = getSupportFragmentManager();

                FeedFragment frag = FeedFragment.newInstance(teamGroupId);

                fragMgr.beginTransaction().replace(R.id.fragmentContent, frag, CONTENT_FRAGMENT_TAG).commit();

                mTitle = module.getName();
                setTitle(mTitle);

                recordModuleView("Event");
            } else {
                TokKnoxLog.e(TAG, "Team Group ID not found in session's org data!");
            }
        } else if (StringUtils.equalsIgnoreCase(moduleId, "com.valrenex.gps.web")) {
            // Load the web browser
            String url = module.getStringParam("url");
            String title = module.getName();

            Bundle args = new Bundle();
            args.putString("BrowserFrag.homeUrl", url);
            // The browser gets its start URL and title only through these argument keys.
            args.putString("BrowserFrag.title", title);

            BrowserFragment frag = new BrowserFragment();
            frag.setArguments(args);

            FragmentManager fragMgr = getSupportFragmentManager();
            fragMgr.beginTransaction().replace(R.id.fragmentContent, frag, CONTENT_FRAGMENT_TAG).commit();

            mTitle = title;
            setTitle(mTitle);

            recordModuleView(module.getName());
        }
    }

    /**
     * Records a screen view under the drawer's event name, falling back to the app name when that
     * is blank; nothing is recorded if the drawer fragment is missing.
     */
    private void recordModuleView(String name) {
        NavigationDrawerFragment frag = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

        if ( frag != null ) {
            // Set the name to the selected event name
            String eventName = frag.getEventName();

            // Default to app name if organization isn't set yet
            if (!StringUtils.isNotBlank(eventName)) {
                // Covers an event name that is null, empty or only whitespace.
                eventName = getString(R.string.appconfig_app_name);
            }

            recordScreenView(eventName, name);
        } else {
            // Something went wrong
            TokKnoxLog.w(TAG, "Failed to obtain NavigationDrawerFragment when trying to record screen view!");
        }
    }

    @Override
    public void onSettingsSelected(@NonNull NavigationDrawerFragment fragment) {
        closeDrawer();

        startActivity(new Intent(this, SettingsFragmentActivity.class));
    }

    @Override
    public void onHelpSelected(@NonNull NavigationDrawerFragment fragment) {
        closeDrawer();

        // The drawer's event name goes along as an extra, possibly null.
        startActivity(new Intent(this, SendFeedbackActivity.class).putExtra("Extras.eventName", fragment.getEventName()));
    }

    /**
     * Returns true after starting SplashActivity and calling finish(); finish() does not stop the
     * calling method, so callers must check the result.
     */
    private boolean redirect() {
        boolean redirected = false;
        Session session = Session.getCurrent();

        if (session == null || StringUtils.isBlank(session.getOrgId())) {
            // No session or organization found so go back to the splash screen
            startActivity(new Intent(this, SplashActivity.class));
            finish();
            redirected = true;
        }

        return redirected;
    }

    private boolean isDrawerOpen() {
        // Always false without a DrawerLayout.
        return drawerLayout != null && drawerLayout.isDrawerOpen(navDrawerView);
    }

    private void openDrawer() {
        // Does nothing in layouts without a drawer.
        if ( drawerLayout != null && navDrawerView != null ) {
            drawerLayout.openDrawer(navDrawerView);
        }
    }

    private void closeDrawer() {
        if ( drawerLayout != null && navDrawerView != null ) {
            drawerLayout.closeDrawer(navDrawerView);
        }
    }

    /**
     * Resets the bar to standard navigation with the current title; used while the drawer is open.
     */
    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(mTitle);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean handled = false;

        // Skipping super while the drawer is open keeps fragment menu items, such as the events
        // search action, out of the bar; returning true still shows the menu.
        if (isDrawerOpen()) {
            restoreActionBar();
            handled = true;
        } else {
            handled = super.onCreateOptionsMenu(menu);
        }

        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if ( drawerToggle != null ) {
            // The toggle must also see configuration changes so its icon matches the new layout.
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }
}
