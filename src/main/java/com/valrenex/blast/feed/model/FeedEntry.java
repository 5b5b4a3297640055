package com.valrenex.blast.feed.model;

import com.valrenex.tokknox.utils.DateUtils;

import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

/**
 * One entry of a group's feed, as the server sends it: author, subject, content, the sticky mark
 * with its link, and the previews of its attachments.
 */
public class FeedEntry {
    private String id;
    private String feedId;
    private String authorId;
    private String authorDisplayName;
    private String authorAvatarFileName;
    private String authorLocation;
    private String subject;
    private String content;
    private String createTime;
    private boolean sticky;
    private String stickyUrl;
    private List<PreviewInfo> attachments;

    /**
     * An attachment: its media file, the preview image of it, and the duration of a video or audio
     * clip in milliseconds (0 when it has none).
     */
    public static class PreviewInfo {
        public String mediaType;
        public String mediaFileName;
        public String previewFileName;
        public long duration;
    }

    public String getId() {
        return id;
    }

    public String getFeedId() {
        return feedId;
    }

    public String getAuthorId() {
        return authorId;
    }

    public String getAuthorDisplayName() {
        return authorDisplayName;
    }

    public String getAuthorAvatarFileName() {
        return authorAvatarFileName;
    }

    public String getAuthorLocation() {
        return authorLocation;
    }

    public String getSubject() {
        return subject;
    }

    public String getContent() {
        return content;
    }

    /**
     * A blank or unreadable time reads as the Unix epoch.
     */
    public DateTime getCreationTime() {
        return DateUtils.parse(createTime);
    }

    public boolean isSticky() {
        return sticky;
    }

    public String getStickyUrl() {
        return stickyUrl;
    }

    public int getAttachmentsCount() {
        return attachments != null ? attachments.size() : 0;
    }

    /**
     * @return The first attachment, shown as the entry's cover, or null without attachments.
     */
    public PreviewInfo getCover() {
        return attachments != null && attachments.size() > 0 ? attachments.get(0) : null;
    }

    public List<PreviewInfo> getPreviews() {
        return attachments != null ? attachments : Collections.<PreviewInfo>emptyList();
    }
}
