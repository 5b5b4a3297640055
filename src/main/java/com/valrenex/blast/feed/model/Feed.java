package com.valrenex.blast.feed.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Entries of one feed, or of several merged, and whether the server holds more of them than
 * were loaded.
 */
public class Feed extends ArrayList<FeedEntry> {
    /**
     * Sticky entries first, then newest first.
     */
    private static final Comparator<FeedEntry> ORDER = new Comparator<FeedEntry>() {
        @Override
        public int compare(FeedEntry lhs, FeedEntry rhs) {
            if (lhs.isSticky() != rhs.isSticky()) {
                return lhs.isSticky() ? -1 : 1;
            }
            return rhs.getCreationTime().compareTo(lhs.getCreationTime());
        }
    };

    private boolean moreToLoad;

    public Feed() { }

    public Feed(List<FeedEntry> entries, boolean moreToLoad) {
        super(entries);
        this.moreToLoad = moreToLoad;
    }

    /**
     * Merges another feed in: the result has more to load when either has.
     */
    public boolean addAll(Feed feed) {
        moreToLoad |= feed.moreToLoad;
        return super.addAll(feed);
    }

    public void sort() {
        Collections.sort(this, ORDER);
    }

    public boolean hasMoreToLoad() {
        return moreToLoad;
    }
}
