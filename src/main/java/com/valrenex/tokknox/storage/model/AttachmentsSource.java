package com.valrenex.tokknox.storage.model;

import android.support.annotation.NonNull;

import java.io.File;

/**
 * The media files of attachments: cached copies on the device, downloaded from the server when
 * missing. Downloads answer through the listeners.
 */
public interface AttachmentsSource {
    void addListener(@NonNull AttachmentsSourceListener l);

    void removeListener(@NonNull AttachmentsSourceListener l);

    /**
     * @return The cached copy of the file, or null when it has not been downloaded.
     */
    File getCacheCopy(@NonNull String fileName, String mediaType);

    /**
     * Downloads the file to the cache. Answered by onAttachmentDownloaded or onAttachmentNotFound.
     */
    void download(@NonNull String fileName, String mediaType);

    interface AttachmentsSourceListener {
        void onAttachmentDownloaded(AttachmentsSource source, String fileName, String downloadedFilePath);

        /**
         * The file could not be had: unknown to the server, or the download failed.
         */
        void onAttachmentNotFound(AttachmentsSource source, String fileName);
    }

    class SimpleAttachmentsSourceListener implements AttachmentsSourceListener {
        @Override
        public void onAttachmentDownloaded(AttachmentsSource source, String fileName, String downloadedFilePath) { }

        @Override
        public void onAttachmentNotFound(AttachmentsSource source, String fileName) { }
    }
}
