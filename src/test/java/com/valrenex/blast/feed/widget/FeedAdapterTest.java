/*
 * Exercises FeedAdapter directly, with no activity or server: entries are parsed from JSON by
 * Gson, wrapped in a Feed, and their rows are inflated into a bare FrameLayout. setUp gives every
 * test a two-entry feed. It holds a sticky entry with three image attachments and a plain entry
 * with one. Position 0 is therefore pinned and 1 is plain until a test calls setFeed again.
 * Download flags can be set by entry or by file name, and progressShown reads them back through
 * the progress bar in a row's cover.
 */
package com.valrenex.blast.feed.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.valrenex.blast.R;
import com.valrenex.blast.feed.model.Feed;
import com.valrenex.blast.feed.model.FeedEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * FeedAdapter's rules: the sticky mark, the "more" button and delete controls per row, and the
 * per-position download flags and caches, which follow the feed that was set last.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedAdapterTest {
    /**
     * Template for one image attachment: %s takes the media file name, and the preview is always
     * p.png.
     */
    private static final String ATT = "{\"mediaType\":\"image\",\"mediaFileName\":\"%s\",\"previewFileName\":\"p.png\"}";

    private final ViewGroup parent = new FrameLayout(RuntimeEnvironment.getApplication());
    private final FeedAdapter adapter = new FeedAdapter();
    private FeedEntry pinned;
    private FeedEntry plain;

    /**
     * Joins one attachment object per file with commas; for example, files a.png and b.png give
     * [{..a.png..},{..b.png..}]. content is "text " plus the id, which gives the "text plain" the
     * second test checks.
     */
    private static FeedEntry entry(String id, boolean sticky, String time, String... files) {
        StringBuilder atts = new StringBuilder();
        for (String f : files) {
            atts.append(atts.length() > 0 ? "," : "").append(String.format(ATT, f));
        }
        return new Gson().fromJson(String.format("{\"id\":\"%s\",\"sticky\":%s,\"createTime\":\"%s\",\"content\":\"text %s\",\"attachments\":[%s]}",
                id, sticky, time, id, atts), FeedEntry.class);
    }

    /**
     * Returns the visibility of the first ProgressBar among R.id.cover's children, and fails the
     * test if the cover has none.
     */
    private static boolean progressShown(View row) {
        ViewGroup cover = (ViewGroup) row.findViewById(R.id.cover);
        for (int i = 0; i < cover.getChildCount(); i++) {
            if (cover.getChildAt(i) instanceof ProgressBar) {
                return cover.getChildAt(i).getVisibility() == View.VISIBLE;
            }
        }
        throw new AssertionError("no progress bar");
    }

    @Before
    public void setUp() {
        pinned = entry("pin", true, "2025-01-01T10:00:00Z", "a.png", "b.png", "c.png");
        plain = entry("plain", false, "2024-01-01T10:00:00Z", "d.png");
        adapter.setFeed(new Feed(Arrays.asList(pinned, plain), false));
    }

    @Test
    public void rowsShowStickyMarkMoreButtonAndDeleteOnlyWhenAsked() {
        View row = adapter.getView(0, null, parent);
        assertEquals(View.VISIBLE, row.findViewById(R.id.stickyIndicator).getVisibility());
        // Three attachments give "+2 more": one is shown and the other two are counted.
        assertEquals("+2 more", ((TextView) row.findViewById(R.id.more)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.delete_button).getVisibility());

        // A recycled row is reset for the entry it now shows.
        adapter.setShowDeleteButton(true);
        final FeedEntry[] deleted = new FeedEntry[1];
        adapter.setOnDeleteButtonClickListener((a, e) -> deleted[0] = e);
        // Passing the old row as convertView makes the adapter reset the sticky mark and the more
        // button for the plain entry. The listener then receives that entry when its delete button
        // is clicked.
        row = adapter.getView(1, row, parent);
        assertEquals(View.GONE, row.findViewById(R.id.stickyIndicator).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.more).getVisibility());
        row.findViewById(R.id.delete_button).performClick();
        assertSame(plain, deleted[0]);
    }

    @Test
    public void downloadFlagsAndTimesFollowPositionsOfTheCurrentFeed() {
        adapter.setDownloading(plain, true);
        assertEquals(false, progressShown(adapter.getView(0, null, parent)));
        assertEquals(true, progressShown(adapter.getView(1, null, parent)));
        // Clearing by the file name d.png turns off the flag that was set through the plain entry
        // that owns it.
        adapter.setDownloading("d.png", false);
        assertEquals(false, progressShown(adapter.getView(1, null, parent)));

        // oldTime is read while position 0 is still the pinned entry. After setFeed, position 0 is
        // the plain entry, with no progress and a year-older createTime, so neither the flag nor
        // the time text carries over by position.
        adapter.setDownloading(pinned, true);
        String oldTime = ((TextView) adapter.getView(0, null, parent).findViewById(R.id.timeAndLocation)).getText().toString();
        adapter.setFeed(new Feed(Arrays.asList(plain), false));
        View row = adapter.getView(0, null, parent);
        assertEquals(false, progressShown(row));
        assertEquals("text plain", ((TextView) row.findViewById(R.id.message)).getText().toString());
        String newTime = ((TextView) row.findViewById(R.id.timeAndLocation)).getText().toString();
        assertEquals(false, oldTime.equals(newTime));
    }
}
