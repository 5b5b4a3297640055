/*
 * Turns a Feed of FeedEntry objects into list rows for an Android list view, recycling each row's
 * child views through a ViewHolder. setFeed resets three arrays sized to the feed and indexed by
 * position: cached time-and-location text, cached "more" button labels, and download flags.
 * getView fills the two caches lazily and reads the flags. notifyTimeChanged clears only the time
 * cache, and the setDownloading overloads find an entry and flip its flag. Click handlers on the
 * cover, more button and delete button read the FeedEntry held in that view's tag and pass it to
 * whichever callback is registered.
 */
package com.valrenex.blast.feed.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrenex.blast.R;
import com.valrenex.blast.feed.model.Feed;
import com.valrenex.blast.feed.model.FeedEntry;
import com.valrenex.tokknox.utils.ThumbnailUtils;
import com.valrenex.tokknox.widget.MediaAttachmentPreview;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

public class FeedAdapter extends BaseAdapter {

    /**
     * Each listener is optional; while one is null, clicks on its view do nothing, because the
     * handlers check for null at click time.
     */
    private OnPreviewClickListener onPreviewClickListener;
    private OnMoreButtonClickListener onMoreButtonClickListener;
    private OnDeleteButtonClickListener onDeleteButtonClickListener;

    public void setOnPreviewClickListener(OnPreviewClickListener listener) {
        onPreviewClickListener = listener;
    }

    public void setOnMoreButtonClickListener(OnMoreButtonClickListener listener) {
        onMoreButtonClickListener = listener;
    }

    public void setOnDeleteButtonClickListener(OnDeleteButtonClickListener listener) {
        onDeleteButtonClickListener = listener;
    }

    private Feed feed;
    /**
     * A null element means the text for that position has not been built yet; getView builds it on
     * the next bind and stores it here.
     */
    private String[] creationTimes;
    private String[] moreButtonTexts;
    /**
     * Shown as a progress indicator on the cover of the row at the same position.
     */
    private boolean[] downloading;

    public void setFeed(Feed feed) {
        this.feed = feed;
        // A null or empty feed leaves the arrays null, which is harmless: getCount then returns 0,
        // so getView never indexes them.
        if (this.feed != null && this.feed.size() > 0) {
            creationTimes = new String[feed.size()];
            moreButtonTexts = new String[feed.size()];
            downloading = new boolean[feed.size()];
        } else {
            creationTimes = moreButtonTexts = null;
            downloading = null;
        }
        notifyDataSetChanged();
    }

    /**
     * Dropping the cached strings makes the next bind recompute each relative time against the
     * current clock. Nothing happens before a non-empty feed is set.
     */
    public void notifyTimeChanged() {
        if (creationTimes != null) {
            Arrays.fill(creationTimes, null);
            notifyDataSetChanged();
        }
    }

    /**
     * Matches by reference (==), not equals, so only the same instance held in the feed counts. If
     * no entry matches, i ends at feed.size() and nothing changes. For example, with three entries
     * and no match, i becomes 3 and the update is skipped. This needs setFeed to have been called
     * first, because it iterates feed and writes downloading.
     */
    public void setDownloading(@NonNull FeedEntry entry, boolean value) {
        int i = 0;
        for (FeedEntry e : feed) {
            if (e == entry) {
                break;
            }
            ++ i;
        }
        if (i < feed.size()) {
            downloading[i] = value;
            notifyDataSetChanged();
        }
    }

    /**
     * Flags only the first entry whose cover has this media file name. Entries without a cover are
     * skipped; StringUtils.equals compares nulls without throwing. No match leaves i equal to
     * feed.size(), so nothing changes.
     */
    public void setDownloading(@NonNull String mediaFileName, boolean value) {
        int i = 0;
        for (FeedEntry e : feed) {
            FeedEntry.PreviewInfo cover = e.getCover();
            if (cover != null && StringUtils.equals(mediaFileName, cover.mediaFileName)) {
                break;
            }
            ++ i;
        }
        if (i < feed.size()) {
            downloading[i] = value;
            notifyDataSetChanged();
        }
    }

    private boolean showDeleteButton;

    /**
     * The view is not refreshed here, so the change shows on rows bound after the next redraw.
     */
    public void setShowDeleteButton(boolean show) {
        showDeleteButton = show;
    }

    @Override
    public int getCount() {
        return feed != null ? feed.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return feed.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Using the position as the id means ids follow row order, not entry identity, after the
        // feed changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        // Inflation and listener setup happen once per row view. The handlers read the view's tag
        // at click time, so a recycled row reports the entry it currently shows.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.fragment_feed_list_item, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
            holder.messageSubjectView = (TextView) convertView.findViewById(R.id.subject);
            holder.messageTextView = (TextView) convertView.findViewById(R.id.message);
            holder.timeTextView = (TextView) convertView.findViewById(R.id.timeAndLocation);
            holder.nameTextView = (TextView) convertView.findViewById(R.id.name);
            holder.moreText = (Button) convertView.findViewById(R.id.more);
            holder.cover = (MediaAttachmentPreview) convertView.findViewById(R.id.cover);
            holder.stickyIndicator = convertView.findViewById(R.id.stickyIndicator);
            holder.deleteButton = (ImageButton) convertView.findViewById(R.id.delete_button);

            // Replaces the cover's layout params with full width, content height, and a top margin
            // taken from the spacing dimension.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            lp.topMargin = context.getResources().getDimensionPixelSize(R.dimen.activity_element_spacing);
            holder.cover.setLayoutParams(lp);

            holder.cover.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onPreviewClickListener != null) {
                        // getView sets this tag only while the cover is visible, so a click always
                        // finds the entry that owns the cover.
                        FeedEntry entry = (FeedEntry) v.getTag();
                        onPreviewClickListener.onPreviewClick(FeedAdapter.this, entry, entry.getCover());
                    }
                }
            });
            holder.moreText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onMoreButtonClickListener != null) {
                        onMoreButtonClickListener.onMoreButtonClick(FeedAdapter.this, (FeedEntry) v.getTag());
                    }
                }
            });
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onDeleteButtonClickListener != null) {
                        onDeleteButtonClickListener.onDeleteButtonClick(FeedAdapter.this, (FeedEntry) v.getTag());
                    }
                }
            });

            convertView.setTag(holder);
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();

        FeedEntry entry = feed.get(position);

        // Every visibility below is set in both directions, because a recycled row may still carry
        // the state of another entry.
        holder.stickyIndicator.setVisibility(entry.isSticky() ? View.VISIBLE : View.GONE);

        // getRelativeDateTimeString gives a relative span at minute resolution and, for times more
        // than a day old, uses date formatting with DATE_FORMAT_FLAGS. A non-blank location is put
        // first: location "Hall A" and time text T give "Hall A, T".
        if (creationTimes[position] == null) {
            String time = DateUtils.getRelativeDateTimeString(context,
                    entry.getCreationTime().getMillis(),
                    DateUtils.MINUTE_IN_MILLIS,
                    DateUtils.DAY_IN_MILLIS,
                    DATE_FORMAT_FLAGS).toString();
            String location = entry.getAuthorLocation();
            if (StringUtils.isNotBlank(location)) {
                creationTimes[position] = String.format("%s, %s", location, time);
            } else {
                creationTimes[position] = time;
            }
        }
        holder.timeTextView.setText(creationTimes[position]);

        String s = entry.getSubject();
        if (StringUtils.isBlank(s)) {
            holder.messageSubjectView.setVisibility(View.GONE);
        } else {
            holder.messageSubjectView.setVisibility(View.VISIBLE);
            holder.messageSubjectView.setText(s);
        }

        // A blank author name falls back to the localized guest name.
        if (StringUtils.isBlank(entry.getAuthorDisplayName())) {
            holder.nameTextView.setText(context.getResources().getString(R.string.fragment_feed_guest_display_name));
        } else {
            holder.nameTextView.setText(entry.getAuthorDisplayName());
        }

        s = entry.getContent();
        if (StringUtils.isBlank(s)) {
            holder.messageTextView.setVisibility(View.GONE);
        } else {
            holder.messageTextView.setVisibility(View.VISIBLE);
            holder.messageTextView.setText(s);
        }

        // For zero or one attachment, an empty string is cached instead of null, so the count is
        // not checked again. For four attachments, the format string gets 4 - 1 = 3, the number
        // beyond the cover.
        if (moreButtonTexts[position] == null) {
            int count = entry.getAttachmentsCount();
            if (count <= 1) {
                moreButtonTexts[position] = "";
            } else {
                moreButtonTexts[position] = String.format(
                        context.getResources().getString(R.string.fragment_feed_list_item_more_button_format),
                        count - 1
                );
            }
        }
        s = moreButtonTexts[position];
        // A hidden button also loses its tag, so the handler never gets a stale entry.
        if (StringUtils.isBlank(s)) {
            holder.moreText.setVisibility(View.GONE);
            holder.moreText.setTag(null);
        } else {
            holder.moreText.setVisibility(View.VISIBLE);
            holder.moreText.setText(s);
            holder.moreText.setTag(entry);
        }

        // The avatar's tag holds the key last loaded into it, so rebinding the same author skips
        // reloading. The order is: avatar file name first (a leading "/" means a local path,
        // anything else a preview), then author id, then the default image.
        String tag = (String) holder.avatar.getTag();
        String avatarFilename = entry.getAuthorAvatarFileName();
        String authorId = entry.getAuthorId();
        if (avatarFilename != null) {
            if (!StringUtils.equals(tag, avatarFilename)) {
                holder.avatar.setTag(avatarFilename);
                if (StringUtils.startsWith(avatarFilename, "/")) {
                    ThumbnailUtils.loadLocalImage(context, avatarFilename, holder.avatar);
                } else {
                    ThumbnailUtils.loadPreview(context, avatarFilename, holder.avatar);
                }
            }
        } else if (authorId != null) {
            if (!StringUtils.equals(tag, authorId)) {
                holder.avatar.setTag(authorId);
                ThumbnailUtils.loadUserAvatar(context, authorId, holder.avatar);
            }
        } else if (tag != null) {
            holder.avatar.setTag(null);
            holder.avatar.setImageResource(R.drawable.default_user_avatar_small);
        }

        FeedEntry.PreviewInfo cover = entry.getCover();
        if (cover != null) {
            holder.cover.setVisibility(View.VISIBLE);
            holder.cover.setMediaType(cover.mediaType);
            holder.cover.setPreviewAndOriginal(cover.previewFileName, cover.mediaFileName);
            holder.cover.setDuration(cover.duration);
            // downloading is non-null here, because getView is only called for positions below
            // getCount, which needs a non-empty feed.
            holder.cover.showProgress(downloading[position]);
            holder.cover.setTag(entry); // We need the entry to handle preview clicks
        } else {
            holder.cover.setVisibility(View.GONE);
            holder.cover.setTag(null);
        }

        if (showDeleteButton) {
            holder.deleteButton.setTag(entry); // We need the entry later to handle removal
            holder.deleteButton.setVisibility(View.VISIBLE);
        } else {
            holder.deleteButton.setTag(null);
            holder.deleteButton.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * The date-and-time format used by the relative time strings for entries older than a day:
     * time, date and abbreviated month.
     */
    private static final int DATE_FORMAT_FLAGS = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
            | DateUtils.FORMAT_ABBREV_MONTH;

    /**
     * Caches the child views of one row so that rebinding does not search the view tree again.
     */
    private static class ViewHolder {
        public ImageView avatar;
        public TextView messageTextView;
        public TextView messageSubjectView;
        public TextView timeTextView;
        public TextView nameTextView;
        public Button moreText;
        public MediaAttachmentPreview cover;
        public View stickyIndicator;
        public ImageButton deleteButton;
    }

    /**
     * item is the entry's cover as it is read at the moment of the click.
     */
    public interface OnPreviewClickListener {
        /** This method is called on the main (UI) thread */
        void onPreviewClick(FeedAdapter adapter, FeedEntry entry, FeedEntry.PreviewInfo item);
    }

    public interface OnMoreButtonClickListener {
        /** This method is called on the main (UI) thread */
        void onMoreButtonClick(FeedAdapter adapter, FeedEntry entry);
    }

    public interface OnDeleteButtonClickListener {
        /** This method is called on the main (UI) thread */
        void onDeleteButtonClick(FeedAdapter adapter, FeedEntry entry);
    }
}
