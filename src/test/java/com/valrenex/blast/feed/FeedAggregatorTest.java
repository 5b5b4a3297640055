/*
 * Tests Feed's sort and merge and FeedAggregator's loading without a network. setUp subclasses
 * SpiceFeedSource so that addListener captures the aggregator's listener and load only records
 * each request as "feedId offset+count", adding " cache" for cache reads. The tests play back the
 * source's answers by calling the captured listener directly, and then check the recorded requests
 * and the last onUpdate or onError values. The entry, feed and ids helpers build fixtures from
 * JSON and read entry ids in iteration order.
 */
package com.valrenex.blast.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.valrenex.blast.feed.model.Feed;
import com.valrenex.blast.feed.model.FeedEntry;
import com.valrenex.blast.feed.robospice.model.SpiceFeedSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Feed's order and FeedAggregator's merge and paging, with the source's answers given by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedAggregatorTest {
    /**
     * Holds the requests in call order; tests clear it to look at one step at a time.
     */
    private final List<String> loads = new ArrayList<>();
    /**
     * Stays null until the aggregator registers; the tests call it only after onStart.
     */
    private SpiceFeedSource.FeedSourceListener sourceListener;
    private SpiceFeedSource source;
    private FeedAggregator aggregator;
    /**
     * lastUpdate and lastPending keep the latest callback values, and errors counts onError calls.
     */
    private Feed lastUpdate;
    private boolean lastPending;
    private int errors;

    static FeedEntry entry(String id, String time, boolean sticky) {
        // The sticky flag is formatted into the JSON as a bare boolean, and createTime as an ISO
        // UTC timestamp.
        return new Gson().fromJson(String.format("{\"id\":\"%s\",\"createTime\":\"%s\",\"sticky\":%s}", id, time, sticky), FeedEntry.class);
    }

    static Feed feed(boolean more, FeedEntry... entries) {
        // more becomes the feed's hasMoreToLoad.
        return new Feed(Arrays.asList(entries), more);
    }

    static List<String> ids(Feed feed) {
        List<String> ids = new ArrayList<>();
        for (FeedEntry e : feed) {
            ids.add(e.getId());
        }
        return ids;
    }

    @Before
    public void setUp() {
        source = new SpiceFeedSource(RuntimeEnvironment.getApplication()) {
            @Override
            public void addListener(@NonNull FeedSourceListener l) {
                sourceListener = l;
            }

            @Override
            public void load(@NonNull String feedId, int offset, int count, boolean fromCache) {
                loads.add(feedId + " " + offset + "+" + count + (fromCache ? " cache" : ""));
            }
        };
        aggregator = new FeedAggregator(source);
        aggregator.setListener(new FeedAggregator.Listener() {
            @Override
            public void onUpdate(@NonNull FeedAggregator self, @NonNull Feed aggregatedFeed, boolean pending) {
                lastUpdate = aggregatedFeed;
                lastPending = pending;
            }

            @Override
            public void onError(@NonNull FeedAggregator self, boolean pending) {
                errors++;
                lastPending = pending;
            }
        });
    }

    @Test
    public void feedSortsStickyFirstThenNewestAndMergesMoreToLoad() {
        Feed merged = new Feed();
        // The first merge adds a feed with more set to false, so the merged feed still has nothing
        // more to load.
        merged.addAll(feed(false, entry("old", "2025-01-01T10:00:00Z", false), entry("pin", "2024-12-01T10:00:00Z", true)));
        assertFalse(merged.hasMoreToLoad());
        // Adding a feed with more to load makes the merged feed report more to load too.
        merged.addAll(feed(true, entry("new", "2025-01-02T10:00:00Z", false)));
        merged.sort();

        // pin is the oldest entry but sticky, so it comes first; new (Jan 2) then precedes old
        // (Jan 1).
        assertEquals(Arrays.asList("pin", "new", "old"), ids(merged));
        assertTrue(merged.hasMoreToLoad());
    }

    @Test
    public void readsCacheThenNetworkAndMergesOnlySettledFeeds() {
        aggregator.addFeed("a");
        aggregator.addFeed("b");
        aggregator.onStart();
        // onStart asks each feed, in the order added, for a first page of 20 from the cache.
        assertEquals(Arrays.asList("a 0+20 cache", "b 0+20 cache"), loads);

        // Both a cache miss for a and a cache hit for b lead to a network load of the same 0+20
        // page.
        sourceListener.onFeedNotFoundInCache(source, "a");
        sourceListener.onFeedLoaded(source, "b", feed(false, entry("b-cached", "2025-01-01T00:00:00Z", false)));
        assertEquals(Arrays.asList("a 0+20", "b 0+20"), loads.subList(2, 4));
        // Feeds still loading stay out of the aggregate.
        assertEquals(0, lastUpdate.size());
        assertTrue(lastPending);

        // a has settled but b's network load is still out, so the aggregate stays pending.
        sourceListener.onFeedLoaded(source, "a", feed(true, entry("a1", "2025-01-01T00:00:00Z", false)));
        assertTrue(lastPending);
        sourceListener.onFeedLoaded(source, "b", feed(false, entry("b1", "2025-01-03T00:00:00Z", false)));
        assertFalse(lastPending);
        // Once both feeds have settled, b1 (Jan 3) comes before a1 (Jan 1), and a's more flag
        // carries into the aggregate.
        assertEquals(Arrays.asList("b1", "a1"), ids(lastUpdate));
        assertTrue(lastUpdate.hasMoreToLoad());

        aggregator.removeFeed("b");
        // Removing b takes its entries out of the aggregate at once.
        assertEquals(Arrays.asList("a1"), ids(lastUpdate));
    }

    @Test
    public void pagesGrowOnlyWhenTheirResultArrives() {
        aggregator.addFeed("a");
        aggregator.addFeed("b");
        aggregator.onStart();
        sourceListener.onFeedNotFoundInCache(source, "a");
        sourceListener.onFeedNotFoundInCache(source, "b");
        sourceListener.onFeedLoaded(source, "a", feed(true));
        sourceListener.onFeedLoaded(source, "b", feed(true));
        loads.clear();

        // loadMore asks each feed again from offset 0 with 20 more entries, not for the next page
        // alone.
        aggregator.loadMore();
        assertEquals(Arrays.asList("a 0+40", "b 0+40"), loads);
        sourceListener.onFeedLoaded(source, "a", feed(false));
        assertTrue(lastPending);
        // b's failure counts one error and clears pending because no load is still out.
        sourceListener.onFeedFailedToLoad(source, "b");
        assertEquals(1, errors);
        assertFalse(lastPending);

        loads.clear();
        aggregator.refresh();
        // refresh keeps a at 40 because its bigger page arrived, while b falls back to 20 because
        // its 40 never did.
        assertEquals(Arrays.asList("a 0+40", "b 0+20"), loads);
        loads.clear();
        aggregator.loadMore();
        // Another loadMore adds 20 to each feed's settled size: a goes from 40 to 60 and b from 20
        // to 40.
        assertEquals(Arrays.asList("a 0+60", "b 0+40"), loads);
    }
}
