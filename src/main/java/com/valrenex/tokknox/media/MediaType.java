package com.valrenex.tokknox.media;

import org.apache.commons.lang3.StringUtils;

/**
 * The kinds of media files a message part or feed attachment can hold.
 */
public class MediaType {
    public static final String IMAGE = "image";
    public static final String VIDEO = "video";
    public static final String AUDIO = "audio";

    protected MediaType() { }

    /**
     * Case-insensitive; a null type is not recognized.
     */
    public static boolean recognize(String type) {
        return StringUtils.equalsIgnoreCase(type, IMAGE)
                || StringUtils.equalsIgnoreCase(type, VIDEO)
                || StringUtils.equalsIgnoreCase(type, AUDIO);
    }
}
