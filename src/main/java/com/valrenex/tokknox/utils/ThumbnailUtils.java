package com.valrenex.tokknox.utils;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.valrenex.tokknox.R;

/**
 * Loads images into views through Universal-Image-Loader, caching them in memory and on disk. The
 * server serves its files under "files/": a file by its name, an organization's icon as
 * "orgicon_ID.png" and a user's or group's avatar as "avatar_ID.png".
 */
public class ThumbnailUtils
{
	private ThumbnailUtils()
	{
	}

	/**
	 * @return The image loader, set up with {@link #getDefaultOptions()} on first use.
	 */
	public static synchronized ImageLoader getImageLoader(Context context)
	{
		ImageLoader loader = ImageLoader.getInstance();
		if (!loader.isInited())
			loader.init(new ImageLoaderConfiguration.Builder(context.getApplicationContext())
					.defaultDisplayImageOptions(getDefaultOptions().build())
					.build());
		return loader;
	}

	public static DisplayImageOptions.Builder getDefaultOptions()
	{
		return new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true);
	}

	/**
	 * Shows a file of the server, such as an attachment's preview.
	 */
	public static void loadPreview(Context context, String fileName, ImageView view)
	{
		getImageLoader(context).displayImage(getFileUrl(context, fileName), view);
	}

	public static void loadPreview(Context context, String fileName, ImageView view, DisplayImageOptions options)
	{
		getImageLoader(context).displayImage(getFileUrl(context, fileName), view, options);
	}

	/**
	 * Shows an image file of the device.
	 */
	public static void loadLocalImage(Context context, String path, ImageView view)
	{
		getImageLoader(context).displayImage("file://" + path, view);
	}

	public static void loadUserAvatar(Context context, String userId, ImageView view)
	{
		loadPreview(context, getAvatarFileName(userId), view);
	}

	public static void loadOrgIcon(Context context, String orgId, ImageView view)
	{
		loadPreview(context, "orgicon_" + orgId + ".png", view);
	}

	public static void removeUserAvatarCache(Context context, String userId)
	{
		removeCache(context, getFileUrl(context, getAvatarFileName(userId)));
	}

	public static void removeGroupAvatarCache(Context context, String groupId)
	{
		removeCache(context, getFileUrl(context, getAvatarFileName(groupId)));
	}

	public static void removeOrgIconCache(Context context, String orgId)
	{
		removeCache(context, getFileUrl(context, "orgicon_" + orgId + ".png"));
	}

	private static String getAvatarFileName(String id)
	{
		return "avatar_" + id + ".png";
	}

	private static String getFileUrl(Context context, String fileName)
	{
		return context.getString(R.string.appconfig_server_base_url) + "files/" + fileName;
	}

	private static void removeCache(Context context, String url)
	{
		ImageLoader loader = getImageLoader(context);
		MemoryCacheUtils.removeFromCache(url, loader.getMemoryCache());
		DiskCacheUtils.removeFromCache(url, loader.getDiskCache());
	}
}
