/*
 * Merges several feeds from one SpiceFeedSource into a single sorted Feed, tracking for each id
 * how many entries have been asked for and whether a cache pass, refresh or load-more is in
 * flight. addFeed only records an id; the first request goes out from onStart or refresh with true
 * as the last argument. Any answer to that first request, whether loaded, failed or not in the
 * cache, ends the cache pass, grows the count by one page and sends a request with false. After
 * each successful load the aggregate is rebuilt and sent to the listener with a flag telling
 * whether any feed still has a request in flight. onStart and onStop attach and detach the source
 * listener, and onStart reissues whatever each feed was waiting for.
 */
package com.valrenex.blast.feed;

import android.support.annotation.NonNull;

import com.valrenex.blast.feed.model.Feed;
import com.valrenex.blast.feed.robospice.model.SpiceFeedSource;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FeedAggregator {
    /**
     * Page size; each feed's loadedCount grows by this after the cache pass and after each
     * successful load-more.
     */
    private static final int NEXT_LOAD_INCREMENT = 20;

    public interface Listener {
        void onUpdate(@NonNull FeedAggregator self, @NonNull Feed aggregatedFeed,
                      boolean pending);
        void onError(@NonNull FeedAggregator self, boolean pending);
    }

    /**
     * Per-feed state: loadedCount is the number of entries confirmed so far, while refresh and
     * loadMore mark a request in flight.
     */
    private static class FeedStatus {
        public String id;
        public Feed feed;
        public int loadedCount;
        public boolean cacheLoaded;
        public boolean refresh;
        public boolean loadMore;
    }

    private SpiceFeedSource feedSource;
    private SpiceFeedSource.FeedSourceListener feedSourceListener;

    private List<FeedStatus> feeds;

    private Feed aggregated;
    private Listener listener;

    public FeedAggregator(@NonNull SpiceFeedSource source) {
        feedSource = source;
        feedSourceListener = new SpiceFeedSource.SimpleFeedSourceListener() {
            @Override
            public void onFeedLoaded(SpiceFeedSource source, String id, Feed feed) {
                FeedStatus status = find(id);
                if (status != null) {
                    // The first answer is the cache pass; its data is shown but a refresh is sent
                    // straight away, e.g. loadedCount 0 becomes 20 and load(id, 0, 20, false) is
                    // issued.
                    if (!status.cacheLoaded) {
                        status.cacheLoaded = true;
                        status.loadedCount += NEXT_LOAD_INCREMENT;
                        status.refresh = true;
                        source.load(id, 0, status.loadedCount, false);
                    }
                    else {
                        // A finished refresh only clears its flag; a finished load-more also grows
                        // the count, e.g. 20 to 40, to match the loadedCount + 20 that loadMore
                        // requested, so a failed load-more retries the same size.
                        if (status.refresh) {
                            status.refresh = false;
                        }
                        else if (status.loadMore) {
                            status.loadMore = false;
                            status.loadedCount += NEXT_LOAD_INCREMENT;
                        }
                    }

                    // Every request starts at offset 0, so the new feed replaces the old one
                    // wholesale.
                    status.feed = feed;
                    FeedAggregator.this.onFeedLoaded();
                }
            }

            @Override
            public void onFeedFailedToLoad(SpiceFeedSource source, String id) {
                FeedStatus status = find(id);
                if (status != null) {
                    // A failed cache pass is handled exactly like a feed not found in the cache.
                    if (!status.cacheLoaded) {
                        status.cacheLoaded = true;
                        status.loadedCount += NEXT_LOAD_INCREMENT;
                        status.refresh = true;
                        source.load(id, 0, status.loadedCount, false);
                    }
                    else if (status.refresh) {
                        status.refresh = false;
                        onLoadError();
                    }
                    else if (status.loadMore) {
                        status.loadMore = false;
                        onLoadError();
                    }
                }
            }

            @Override
            public void onFeedNotFoundInCache(SpiceFeedSource source, String id) {
                FeedStatus status = find(id);
                if (status != null) {
                    status.cacheLoaded = true;
                    status.loadedCount += NEXT_LOAD_INCREMENT;
                    status.refresh = true;
                    source.load(id, 0, status.loadedCount, false);
                }
            }
        };
    }

    private void onFeedLoaded() {
        // Rebuilt from scratch on every load; a feed with a request in flight or no data yet is
        // left out and makes pending true, e.g. with two feeds, one refreshing, the result holds
        // only the other feed's entries.
        aggregated = new Feed();

        boolean pending = false;
        for (FeedStatus status : feeds) {
            if (!status.refresh && !status.loadMore && status.feed != null) {
                aggregated.addAll(status.feed);
            }
            else {
                pending = true;
            }
        }

        aggregated.sort();

        if (listener != null) {
            listener.onUpdate(this, aggregated, pending);
        }
    }

    /**
     * Errors carry no feed data; pending tells the listener whether other requests are still
     * outstanding.
     */
    private void onLoadError() {
        boolean pending = false;

        for (FeedStatus status : feeds) {
            if (status.refresh || status.loadMore) {
                pending = true;
                break;
            }
        }

        if (listener != null) {
            listener.onError(this, pending);
        }
    }

    /**
     * Reissues the request matching each feed's state, so requests that were in flight when onStop
     * removed the listener are sent again.
     */
    public void onStart() {
        feedSource.addListener(feedSourceListener);

        if (feeds != null) {
            for (FeedStatus status : feeds) {
                if (!status.cacheLoaded) {
                    feedSource.load(status.id, 0, status.loadedCount + NEXT_LOAD_INCREMENT, true);
                }
                else if (status.refresh) {
                    feedSource.load(status.id, 0, status.loadedCount, false);
                }
                else if (status.loadMore) {
                    feedSource.load(status.id, 0, status.loadedCount + NEXT_LOAD_INCREMENT, false);
                }
            }
        }
    }

    public void onStop() {
        feedSource.removeListener(feedSourceListener);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void addFeed(@NonNull String id) {
        if (feeds == null) {
            feeds = new ArrayList<>();
        }

        FeedStatus status = find(id);
        if (status == null) {

            FeedStatus newStatus = new FeedStatus();
            newStatus.id = id;

            feeds.add(newStatus);
        }
    }

    public void removeFeed(@NonNull String id) {
        if (feeds != null) {
            FeedStatus status = find(id);

            if (status != null) {

                // The removed feed's entries are taken out of the last aggregate and the remainder
                // is reported at once rather than waiting for a rebuild.
                if (status.feed != null && aggregated != null) {
                    aggregated.removeAll(status.feed);
                }

                feeds.remove(status);

                if (aggregated != null && listener != null) {
                    boolean pending = false;
                    for (FeedStatus other : feeds) {
                        if (other.refresh || other.loadMore) {
                            pending = true;
                            break;
                        }
                    }

                    listener.onUpdate(this, aggregated, pending);
                }
            }
        }
    }

    public boolean hasFeed(@NonNull String id) {
        return feeds != null && find(id) != null;
    }

    /**
     * Re-requests each feed at its current size, keeping its length; a feed still in its cache
     * pass is asked for that pass, as refresh(id) does.
     */
    public void refresh() {
        if (feeds != null) {
            for (FeedStatus status : feeds) {
                if (!status.cacheLoaded) {
                    feedSource.load(status.id, 0, status.loadedCount + NEXT_LOAD_INCREMENT, true);
                    continue;
                }
                // Unlike refresh(id), this sends a request even when a refresh is already in
                // flight for the feed.
                status.refresh = true;
                feedSource.load(status.id, 0, status.loadedCount, false);
            }
        }
    }

    public void refresh(@NonNull String id) {
        if (feeds != null) {
            FeedStatus status = find(id);
            if (status != null) {
                if (!status.cacheLoaded) {
                    feedSource.load(status.id, 0, status.loadedCount + NEXT_LOAD_INCREMENT, true);
                }
                else if (!status.refresh) {
                    status.refresh = true;
                    feedSource.load(status.id, 0, status.loadedCount, false);
                }
            }
        }
    }

    public void loadMore() {
        if (feeds != null) {
            for (FeedStatus status : feeds) {
                // Every feed is flagged, including one still in its cache pass, and asked for one
                // page beyond its current count.
                status.loadMore = true;
                feedSource.load(status.id, 0, status.loadedCount + NEXT_LOAD_INCREMENT, false);
            }
        }
    }

    /**
     * Linear search by id using StringUtils.equals; returns null when no feed has been added or
     * none matches.
     */
    private FeedStatus find(String id) {
        if (feeds != null) {
            for (FeedStatus status : feeds) {
                if (StringUtils.equals(status.id, id)) {
                    return status;
                }
            }
        }

        return null;
    }
}
