/*
 * Turns a video URI into upload attachments. loadDataFromNetwork uses a file URI in place and
 * copies any other URI into the temporary files folder with copyToTemporaryFile.
 * MediaMetadataRetriever then reads the duration, size and a frame, and the frame goes through
 * NewImageAttachmentRequest.saveImage to make a preview. parse turns each metadata string into a
 * number, with -1 for a missing value.
 */
package com.valrenex.tokknox.messaging.robospice.request;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.webkit.MimeTypeMap;

import com.octo.android.robospice.request.SpiceRequest;
import com.valrenex.tokknox.media.MediaType;
import com.valrenex.tokknox.messaging.model.Attachment;
import com.valrenex.tokknox.messaging.model.AttachmentsList;
import com.valrenex.tokknox.utils.CacheDirectoryUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.lang3.StringUtils;

/**
 * Prepares a video for upload: a picked one is copied to the temporary files folder first, then
 * its duration and size are read and a preview is made from a frame. The result lists the preview
 * (when a frame could be had) first and the video last.
 */
public class NewVideoAttachmentRequest extends SpiceRequest<AttachmentsList> {
    private Context context;
    private Uri uri;

    public NewVideoAttachmentRequest(@NonNull Context context, @NonNull Uri uri) {
        super(AttachmentsList.class);
        this.context = context.getApplicationContext();
        this.uri = uri;
        // a local file that cannot be read now will not be readable on a retry either
        setRetryPolicy(null);
    }

    @Override
    public AttachmentsList loadDataFromNetwork() throws Exception {
        // A file URI is used directly, and other schemes such as content are copied first, since
        // the retriever here is given a file path.
        File file = StringUtils.equalsIgnoreCase(ContentResolver.SCHEME_FILE, uri.getScheme())
                ? new File(uri.getPath()) : copyToTemporaryFile();
        String name = file.getName();
        int dot = name.lastIndexOf('.');

        Attachment.Info info = new Attachment.Info();
        info.setFileName(file.getAbsolutePath());
        // The format is the lowercased extension, e.g. clip.MP4 gives mp4; a name with no dot, or
        // only a leading dot, gets mp4.
        info.setFormat(dot > 0 ? name.substring(dot + 1).toLowerCase() : "mp4");

        Bitmap frame;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            // A missing or non-numeric duration is stored as -1 by parse.
            info.setDurationMs(parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
            long width = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            long height = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            // The size is set only when both sides are known and positive, so a missing one leaves
            // width and height unset.
            if (width > 0 && height > 0) {
                info.setWidth((int) width);
                info.setHeight((int) height);
            }
            // Picks a frame of the retriever's choosing, or null when it can't get one.
            frame = retriever.getFrameAtTime();
        } finally {
            // In finally, so the retriever is freed even when setDataSource or a read throws.
            retriever.release();
        }

        Attachment video = new Attachment();
        video.setType(MediaType.VIDEO);
        video.setInfo(info);

        AttachmentsList result = new AttachmentsList(2);
        // The result is therefore [preview, video] when a frame was had and [video] alone
        // otherwise.
        if (frame != null) {
            result.add(NewImageAttachmentRequest.saveImage(context, frame,
                    NewImageAttachmentRequest.PREVIEW_SIZE_PX,
                    System.currentTimeMillis() + "_preview", Attachment.Type.PREVIEW));
        }
        result.add(video);
        return result;
    }

    private File copyToTemporaryFile() throws IOException {
        File dir = CacheDirectoryUtils.getTemporaryFilesDirectory(context);
        if (dir == null) {
            throw new IOException("No folder for temporary files");
        }
        // The extension comes from the content's MIME type, e.g. video/mp4 gives mp4; when none is
        // known the file is named .mp4.
        String ext = MimeTypeMap.getSingleton()
                .getExtensionFromMimeType(context.getContentResolver().getType(uri));
        File file = new File(dir, System.currentTimeMillis() + "." + (ext != null ? ext : "mp4"));

        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Unable to open " + uri);
        }
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buf = new byte[8192];
            int n;
            // Copies in 8 KB chunks until read no longer returns a positive count.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
        return file;
    }

    /**
     * Long.parseLong throws NumberFormatException for null too, so an absent metadata key also
     * returns -1.
     */
    private static long parse(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
