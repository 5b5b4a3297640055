package com.valrenex.tokknox.messaging.robospice.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.octo.android.robospice.request.SpiceRequest;
import com.valrenex.tokknox.media.MediaType;
import com.valrenex.tokknox.messaging.model.Attachment;
import com.valrenex.tokknox.messaging.model.AttachmentsList;
import com.valrenex.tokknox.utils.CacheDirectoryUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Prepares a photo for upload: the image scaled down to at most MAX_IMAGE_SIZE_PX on its longer
 * side and a preview of it, both written as JPEG files to the temporary files folder. The result
 * lists the preview first and the image last.
 */
public class NewImageAttachmentRequest extends SpiceRequest<AttachmentsList> {
    private static final int MAX_IMAGE_SIZE_PX = 1280;
    static final int PREVIEW_SIZE_PX = 256;

    private Context context;
    private Uri uri;

    public NewImageAttachmentRequest(@NonNull Context context, @NonNull Uri uri) {
        super(AttachmentsList.class);
        this.context = context.getApplicationContext();
        this.uri = uri;
        // a local file that cannot be read now will not be readable on a retry either
        setRetryPolicy(null);
    }

    @Override
    public AttachmentsList loadDataFromNetwork() throws Exception {
        // read the size first, so a large photo is decoded at a fraction of it
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        decode(opts);
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = 1;
        while (Math.max(opts.outWidth, opts.outHeight) / (opts.inSampleSize * 2) >= MAX_IMAGE_SIZE_PX) {
            opts.inSampleSize *= 2;
        }
        Bitmap image = decode(opts);
        if (image == null) {
            throw new IOException("Unable to decode the image " + uri);
        }

        String name = String.valueOf(System.currentTimeMillis());
        AttachmentsList result = new AttachmentsList(2);
        result.add(saveImage(context, image, PREVIEW_SIZE_PX, name + "_preview", Attachment.Type.PREVIEW));
        result.add(saveImage(context, image, MAX_IMAGE_SIZE_PX, name, MediaType.IMAGE));
        return result;
    }

    private Bitmap decode(BitmapFactory.Options opts) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Unable to open " + uri);
        }
        try {
            return BitmapFactory.decodeStream(in, null, opts);
        } finally {
            in.close();
        }
    }

    /**
     * Writes the bitmap, scaled down to fit maxSizePx, as NAME.jpg in the temporary files folder.
     *
     * @return An attachment of the given type describing the file.
     */
    static Attachment saveImage(Context context, Bitmap bitmap, int maxSizePx, String name, String type)
            throws IOException {
        File dir = CacheDirectoryUtils.getTemporaryFilesDirectory(context);
        if (dir == null) {
            throw new IOException("No folder for temporary files");
        }

        float scale = Math.min(1f, (float) maxSizePx / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        Bitmap scaled = scale < 1f ? Bitmap.createScaledBitmap(bitmap,
                Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true) : bitmap;

        File file = new File(dir, name + ".jpg");
        FileOutputStream out = new FileOutputStream(file);
        try {
            if (!scaled.compress(Bitmap.CompressFormat.JPEG, 85, out)) {
                throw new IOException("Unable to write " + file);
            }
        } finally {
            out.close();
        }

        Attachment.Info info = new Attachment.Info();
        info.setFileName(file.getAbsolutePath());
        info.setFormat("jpeg");
        info.setWidth(scaled.getWidth());
        info.setHeight(scaled.getHeight());

        Attachment att = new Attachment();
        att.setType(type);
        att.setInfo(info);
        return att;
    }
}
