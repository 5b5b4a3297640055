package com.valrenex.tokknox.utils;

import android.content.Context;

import java.io.File;

/**
 * The app's cache folders: temporary files handed to other apps (camera), and clearing the cache.
 */
public class CacheDirectoryUtils
{
	private static final String TAG = "CacheDirUtils";

	private CacheDirectoryUtils()
	{
	}

	/**
	 * @return A folder for temporary files that other apps can write to (the external cache when there is one),
	 *         or null when none can be made.
	 */
	public static File getTemporaryFilesDirectory(Context context)
	{
		File root = context.getExternalCacheDir();
		if (root == null)
			root = context.getCacheDir();
		if (root == null)
			return null;
		File dir = new File(root, "temp");
		return dir.isDirectory() || dir.mkdirs() ? dir : null;
	}

	/**
	 * Deletes everything in the internal and external cache folders (cached API replies, downloaded
	 * attachments, images, temporary files).
	 *
	 * @return Whether everything was deleted.
	 */
	public static boolean clearCache(Context context)
	{
		boolean cleared = deleteContents(context.getCacheDir());
		cleared &= deleteContents(context.getExternalCacheDir());
		if (!cleared)
			TokKnoxLog.w(TAG, "Some cached files could not be deleted.");
		return cleared;
	}

	private static boolean deleteContents(File dir)
	{
		File[] files = dir != null ? dir.listFiles() : null;
		if (files == null)
			return true;
		boolean deleted = true;
		for (File f : files)
		{
			if (f.isDirectory())
				deleted &= deleteContents(f);
			deleted &= f.delete();
		}
		return deleted;
	}
}
