package com.valrenex.blast.feed.robospice.model;

import android.content.Context;
import android.support.annotation.NonNull;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.valrenex.blast.feed.model.Feed;
import com.valrenex.blast.feed.model.FeedEntry;
import com.valrenex.blast.feed.robospice.FeedApiService;
import com.valrenex.blast.feed.robospice.request.GetFeedRequest;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Feeds loaded through RoboSpice, a page at a time; requests can only run between start() and
 * stop(). The last page read of each feed is cached. Listeners are called on the main thread.
 */
public class SpiceFeedSource {
    private static final String CACHE_KEY_PREFIX = "Feed.";

    public interface FeedSourceListener {
        void onFeedLoaded(SpiceFeedSource source, String id, Feed feed);
        void onFeedFailedToLoad(SpiceFeedSource source, String id);
        void onFeedNotFoundInCache(SpiceFeedSource source, String id);
    }

    public static class SimpleFeedSourceListener implements FeedSourceListener {
        @Override
        public void onFeedLoaded(SpiceFeedSource source, String id, Feed feed) { }

        @Override
        public void onFeedFailedToLoad(SpiceFeedSource source, String id) { }

        @Override
        public void onFeedNotFoundInCache(SpiceFeedSource source, String id) { }
    }

    private Context context;
    private SpiceManager spiceMgr = new SpiceManager(FeedApiService.class);
    private List<FeedSourceListener> listeners = new CopyOnWriteArrayList<>();

    public SpiceFeedSource(@NonNull Context context) {
        this.context = context;
    }

    public void start() {
        spiceMgr.start(context);
    }

    public void stop() {
        spiceMgr.shouldStop();
    }

    public void addListener(@NonNull FeedSourceListener l) {
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public void removeListener(@NonNull FeedSourceListener l) {
        listeners.remove(l);
    }

    /**
     * Loads count entries of the feed from offset. From the cache, it answers with the page read
     * last, whatever its size, or with onFeedNotFoundInCache.
     */
    public void load(@NonNull String feedId, int offset, int count, boolean fromCache) {
        PageListener listener = new PageListener(feedId);
        if (fromCache) {
            spiceMgr.getFromCache(GetFeedRequest.Page.class, CACHE_KEY_PREFIX + feedId,
                    DurationInMillis.ALWAYS_RETURNED, listener);
        } else {
            spiceMgr.execute(new GetFeedRequest(feedId, offset, count), CACHE_KEY_PREFIX + feedId,
                    DurationInMillis.ALWAYS_EXPIRED, listener);
        }
    }

    private class PageListener implements RequestListener<GetFeedRequest.Page> {
        private String feedId;

        PageListener(String feedId) {
            this.feedId = feedId;
        }

        @Override
        public void onRequestFailure(SpiceException e) {
            for (FeedSourceListener l : listeners) {
                l.onFeedFailedToLoad(SpiceFeedSource.this, feedId);
            }
        }

        @Override
        public void onRequestSuccess(GetFeedRequest.Page page) {
            // Only a cache read gives null, when nothing is cached.
            for (FeedSourceListener l : listeners) {
                if (page != null) {
                    List<FeedEntry> entries = page.entries != null ? page.entries : Collections.<FeedEntry>emptyList();
                    l.onFeedLoaded(SpiceFeedSource.this, feedId,
                            new Feed(entries, page.offset + entries.size() < page.total));
                } else {
                    l.onFeedNotFoundInCache(SpiceFeedSource.this, feedId);
                }
            }
        }
    }
}
