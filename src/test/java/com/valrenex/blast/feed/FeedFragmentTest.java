/*
 * Drives FeedFragment inside a TokKnoxActivity against the ApiServer that TestSupport starts,
 * checking what a guest and a staff user can see and do on the g-expo-alerts feed. Before each
 * test, setUp binds services and starts the server, and tearDown stops it. Each test calls open()
 * first, because it signs in, attaches the fragment and waits for the first rows. The rows() and
 * row() helpers read the fragment's list adapter. addEntry appends raw JSON to the server's
 * feedEntries list, so a later refresh or broadcast has something new to load.
 */
package com.valrenex.blast.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valrenex.blast.R;
import com.valrenex.blast.feed.model.FeedEntry;
import com.valrenex.stubs.server.ApiServer;
import com.valrenex.testing.TestSupport;
import com.valrenex.tokknox.TokKnoxActivity;
import com.valrenex.tokknox.notification.NewMessageBroadcast;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Instant;

/**
 * J6 (a guest reads the alerts feed) and J8 (staff deletes an entry and removes the sticky mark),
 * through FeedFragment against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedFragmentTest {
    /**
     * Set only once startServer returns; tearDown checks for null so that a failing setUp does not
     * also raise a NullPointerException on stop.
     */
    private ApiServer server;
    private TokKnoxActivity activity;
    private FeedFragment feed;

    @Before
    public void setUp() throws Exception {
        TestSupport.bindServices();
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Signs in for org-expo before the activity is built, so the activity starts with a session.
     * The fragment is added over android.R.id.content, and the wait ends once the adapter reports
     * at least one row, meaning the first page has arrived.
     */
    private void open(String user, String password, String feedId) throws Exception {
        TestSupport.signIn(user, password, "org-expo");
        activity = Robolectric.buildActivity(TokKnoxActivity.class).setup().get();
        feed = FeedFragment.newInstance(feedId);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, feed).commit();
        TestSupport.waitUntil(() -> rows() > 0);
    }

    /**
     * Returns 0 while the fragment has no adapter yet, so waitUntil conditions can poll from the
     * start without throwing.
     */
    private int rows() {
        return feed.getListAdapter() != null ? feed.getListAdapter().getCount() : 0;
    }

    /**
     * Valid only once rows() is above position; each item is cast to FeedEntry and identified by
     * its id.
     */
    private String row(int position) {
        return ((FeedEntry) feed.getListAdapter().getItem(position)).getId();
    }

    /**
     * Uses the current time as createTime, so the tests below expect the entry at position 0.
     * sticky is false, so it goes into the list rather than the banner. Returns the id so waits
     * can compare it with row(0).
     */
    private String addEntry(String id) {
        JsonObject entry = new JsonObject();
        entry.addProperty("id", id);
        entry.addProperty("feedId", "g-expo-alerts");
        entry.addProperty("content", "News " + id);
        entry.addProperty("createTime", Instant.now().toString());
        entry.addProperty("sticky", false);
        server.list("feedEntries").add(entry);
        return id;
    }

    @Test
    public void guestReadsPagesRefreshesAndReloadsOnBroadcast() throws Exception {
        open("guest", "guest-pass", "g-expo-alerts");
        // 20 entries: the sticky one is the banner, the rest newest first.
        assertEquals(19, rows());
        assertEquals("e-expo-alert-opening", row(0));
        assertEquals("e-expo-alert-01", row(1));
        // The banner shows the sticky entry's text. For a guest, both the banner's delete button
        // and the row delete button are GONE; the row is checked by building position 0's view
        // straight from msgAdapter.
        View banner = activity.findViewById(R.id.stickyBanner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("Find your way: the floor plan of all halls.", ((TextView) activity.findViewById(R.id.stickyBannerText)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.deleteStickyBannerButton).getVisibility());
        assertEquals(View.GONE, feed.msgAdapter.getView(0, null, feed.getListView()).findViewById(R.id.delete_button).getVisibility());

        // Registers an activity with an http VIEW filter in Robolectric's package manager, so the
        // intent the banner click starts has a handler and can be read back with
        // getNextStartedActivity.
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browse");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("http");
        pm.addIntentFilterForActivity(browser, filter);
        banner.performClick();
        assertEquals("http://example.com/city-expo/map", shadowOf(activity).getNextStartedActivity().getDataString());

        // Load more until none are left.
        ListAdapter list = feed.getListView().getAdapter();
        // The footer comes from the ListView's own adapter, whose last position is the load-more
        // row; rows() counts only the fragment's list adapter, which excludes it.
        View loadMore = list.getView(list.getCount() - 1, null, feed.getListView());
        assertEquals(View.VISIBLE, loadMore.getVisibility());
        loadMore.performClick();
        // Waits for the second page to bring the list from 19 to 24 rows; once nothing is left,
        // the same footer view turns INVISIBLE.
        TestSupport.waitUntil(() -> rows() == 24);
        assertEquals("e-expo-alert-22", row(23));
        assertEquals(View.INVISIBLE, loadMore.getVisibility());

        // The refresh menu item reloads the feed, giving 24 + 1 = 25 rows with the new entry on
        // top.
        final String added = addEntry("e-new-1");
        feed.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        TestSupport.waitUntil(() -> rows() == 25 && added.equals(row(0)));

        // The broadcast names org-expo and this feed as recipient, so the fragment reloads with no
        // menu tap: 25 + 1 = 26 rows, newest first.
        final String pushed = addEntry("e-new-2");
        activity.sendOrderedBroadcast(new Intent(NewMessageBroadcast.getIntentAction(activity))
                .putExtra(NewMessageBroadcast.EXTRA_ORG_ID, "org-expo")
                .putExtra(NewMessageBroadcast.EXTRA_MSG_RECIPIENT_ID, "g-expo-alerts"), null);
        TestSupport.waitUntil(() -> rows() == 26 && pushed.equals(row(0)));
    }

    @Test
    public void staffDeletesAnEntryAndRemovesTheStickyMark() throws Exception {
        open("staff@example.com", "staff-pass", "g-expo-alerts");
        // Staff sees the row delete button; clicking it removes the entry on the server, and the
        // next entry moves up to position 0.
        feed.msgAdapter.getView(0, null, feed.getListView()).findViewById(R.id.delete_button).performClick();
        TestSupport.waitUntil(() -> !"e-expo-alert-opening".equals(row(0)));
        assertNull(server.find("feedEntries", "e-expo-alert-opening"));
        assertEquals("e-expo-alert-01", row(0));

        // Removing the sticky mark hides the banner and sets sticky false on the server's
        // e-expo-alert-map entry.
        activity.findViewById(R.id.deleteStickyBannerButton).performClick();
        TestSupport.waitUntil(() -> activity.findViewById(R.id.stickyBanner).getVisibility() != View.VISIBLE);
        assertFalse(server.find("feedEntries", "e-expo-alert-map").get("sticky").getAsBoolean());
        // The entry is listed again, among the others by its time.
        TestSupport.waitUntil(() -> rows() == 20);
    }
}
