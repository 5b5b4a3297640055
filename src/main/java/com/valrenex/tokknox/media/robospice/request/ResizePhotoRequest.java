package com.valrenex.tokknox.media.robospice.request;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.octo.android.robospice.request.SpiceRequest;
import com.valrenex.tokknox.utils.CacheDirectoryUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Scales a photo down so that neither side exceeds the given size, and writes it as a JPEG file
 * in the temporary files folder, whose Uri is the result.
 */
public class ResizePhotoRequest extends SpiceRequest<Uri>
{
	private Context context;
	private Uri source;
	private int maxSizePx;

	public ResizePhotoRequest(Context context, Uri source, int maxSizePx)
	{
		super(Uri.class);
		this.context = context.getApplicationContext();
		this.source = source;
		this.maxSizePx = maxSizePx;
	}

	@Override
	public Uri loadDataFromNetwork() throws Exception
	{
		ContentResolver resolver = context.getContentResolver();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		try (InputStream in = resolver.openInputStream(source))
		{
			BitmapFactory.decodeStream(in, null, options);
		}
		// Decode at the smallest power-of-two reduction that still leaves the longer side at
		// least maxSizePx, then scale the rest of the way.
		int longer = Math.max(options.outWidth, options.outHeight);
		options.inSampleSize = 1;
		while (longer / (options.inSampleSize * 2) >= maxSizePx)
			options.inSampleSize *= 2;
		options.inJustDecodeBounds = false;
		Bitmap bitmap;
		try (InputStream in = resolver.openInputStream(source))
		{
			bitmap = BitmapFactory.decodeStream(in, null, options);
		}
		if (bitmap == null)
			throw new IOException("Not an image: " + source);

		float scale = Math.min(1f, (float) maxSizePx / Math.max(bitmap.getWidth(), bitmap.getHeight()));
		Bitmap resized = Bitmap.createScaledBitmap(bitmap,
				Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), true);

		File dir = CacheDirectoryUtils.getTemporaryFilesDirectory(context);
		if (dir == null)
			throw new IOException("No temporary files folder");
		File file = new File(dir, "resized_" + System.currentTimeMillis() + ".jpg");
		try (OutputStream out = new FileOutputStream(file))
		{
			resized.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return Uri.fromFile(file);
	}
}
