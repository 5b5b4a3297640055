/*
 * Models one part of a message: a type string, optional text, and optional file details held in
 * Info, with Type giving the accepted type names. Info keeps width, height and duration as
 * strings, and its getters parse them on each call. They return -1 when a value is missing or
 * unparsable, so callers test for positive values rather than null. Duration is stored as seconds,
 * possibly fractional, while setDurationMs and getDurationMs work in milliseconds. The copy
 * constructor builds a fresh Info, so a copy does not share its Info with the source.
 */
package com.valrenex.tokknox.messaging.model;

import com.valrenex.tokknox.media.MediaType;

import org.apache.commons.lang3.StringUtils;

public class Attachment {
    private String messageType;
    private String messageText;
    private Info fileInfo;

    public Attachment() { }

    /**
     * Copies the type and text and builds a new Info from the source's, leaving fileInfo null when
     * the source has none.
     */
    public Attachment(Attachment src) {
        messageType = src.messageType;
        messageText = src.messageText;
        if (src.fileInfo != null) {
            fileInfo = new Info(src.fileInfo);
        }
    }

    public String getType() { return messageType; }

    public void setType(String type) {
        messageType = type;
    }

    public Info getInfo() { return fileInfo; }

    public void setInfo(Info info) {
        fileInfo = info;
    }

    public String getText() { return messageText; }

    public void setText(String text) {
        messageText = text;
    }

    public static class Info {
        private String fileName;
        private String fileFormat;

        private String width;
        private String height;
        private String duration; // seconds
        private Boolean cleanupRequired;

        private String folder;
        private String tags;

        public Info() { }

        public Info(Info src) {
            fileName = src.fileName;
            fileFormat = src.fileFormat;
            width = src.width;
            height = src.height;
            duration = src.duration;
        }

        public String getFileName() { return fileName; }

        public void setFileName(String fileName) { this.fileName = fileName; }

        public String getFormat() { return fileFormat; }

        public void setFormat(String format) { fileFormat = format; }

        /**
         * isWhitespace is false for null, so a null width reaches parseInt, throws, is caught and
         * leaves -1. An empty or blank string skips parsing and also gives -1. For example "640"
         * gives 640 and "abc" gives -1.
         */
        public int getWidth() {
            int i = -1;
            if (!StringUtils.isWhitespace(width)) {
                try {
                    i = Integer.parseInt(width);
                }
                catch (Exception e) {
                    // ignore...
                }
            }
            return i;
        }

        public void setWidth(int width) {
            this.width = String.valueOf(width);
        }

        public int getHeight() {
            int i = -1;
            if (!StringUtils.isWhitespace(height)) {
                try {
                    i = Integer.parseInt(height);
                }
                catch (Exception e) {
                    // ignore it!
                }
            }
            return i;
        }

        public void setHeight(int height) {
            this.height = String.valueOf(height);
        }

        /**
         * Parses the seconds text as a double and truncates toward zero, so "12.7" gives 12. Null,
         * blank or non-numeric text gives -1.
         */
        public long getDuration() {
            long l = -1L;
            if (!StringUtils.isBlank(duration)) {
                try {
                    double d = Double.parseDouble(duration);
                    l = (long) d;
                }
                catch (Exception e) {
                    // ignore it!
                }
            }
            return l;
        }

        /**
         * Scales before truncating, so "12.7" seconds gives 12700 ms rather than 12000.
         */
        public long getDurationMs() {
            long l = -1L;
            if (!StringUtils.isBlank(duration)) {
                try {
                    double d = Double.parseDouble(duration) * 1000;
                    l = (long) d;
                }
                catch (Exception e) {
                    // ignore it!
                }
            }
            return l;
        }

        /**
         * Stores milliseconds as fractional seconds: 1500 becomes "1.5", which getDuration reads
         * back as 1 and getDurationMs as 1500. Zero or a negative value clears the duration, so
         * both getters then return -1.
         */
        public void setDurationMs(long duration) {
            if (duration > 0) {
                this.duration = String.valueOf(duration / 1000.0);
            }
            else {
                this.duration = null;
            }
        }

        public String getDurationString() { return duration; }

        /**
         * An unset flag counts as false.
         */
        public boolean isCleanupRequired() {
            return cleanupRequired != null ? cleanupRequired : false;
        }

        public void setCleanupRequired(boolean cleanupRequired) {
            this.cleanupRequired = cleanupRequired;
        }

        public String getFolder() { return folder; }

        public void setFolder(String folder) { this.folder = folder; }

        public String getTags () { return tags; }
    }

    public static class Type extends MediaType {
        public static final String TEXT = "text";
        public static final String PREVIEW = "thumbnail";
        public static final String CALENDAR = "calendar";

        private Type() { }

        /**
         * Matches the three local names case-insensitively, so "Thumbnail" is accepted, and defers
         * to MediaType.recognize for any other type.
         */
        public static boolean recognize(String type) {
            return StringUtils.equalsIgnoreCase(type, TEXT)
                    || StringUtils.equalsIgnoreCase(type, PREVIEW)
                    || StringUtils.equalsIgnoreCase(type, CALENDAR)
                    || MediaType.recognize(type);
        }
    }
}
