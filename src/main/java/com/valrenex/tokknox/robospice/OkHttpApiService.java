package com.valrenex.tokknox.robospice;

import android.content.Context;

import com.octo.android.robospice.SpiceService;
import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.request.CachedSpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;
import com.squareup.okhttp.OkHttpClient;
import com.valrenex.tokknox.R;

import java.io.File;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Runs the TokKnox API requests on one shared HTTP client against the server that
 * {@code R.string.appconfig_server_base_url} names.
 */
public abstract class OkHttpApiService extends SpiceService
{
	private OkHttpClient okHttpClient;

	@Override
	public void onCreate()
	{
		super.onCreate();
		okHttpClient = new OkHttpClient();
		okHttpClient.setConnectTimeout(15, TimeUnit.SECONDS);
		okHttpClient.setReadTimeout(30, TimeUnit.SECONDS);
	}

	@Override
	public void addRequest(CachedSpiceRequest<?> request, Set<RequestListener<?>> listRequestListener)
	{
		if (request.getSpiceRequest() instanceof TokKnoxApiRequest)
		{
			String userAgent = String.format("%s/%s (Android)", getPackageName(), getString(R.string.app_version));
			((TokKnoxApiRequest<?>) request.getSpiceRequest()).configure(
					getString(R.string.appconfig_server_base_url), userAgent, okHttpClient);
		}
		super.addRequest(request, listRequestListener);
	}

	/**
	 * @return The folder of cached API replies for the user in the organization, or null without a user.
	 */
	protected static File getApiResponseCacheDirectory(Context context, String userId, String orgId)
	{
		return getUserOrgDirectory(context.getCacheDir(), userId, orgId);
	}

	/**
	 * @return The internal folder of the user's files in the organization, or null without a user.
	 */
	protected static File getInternalUserOrgCacheDirectory(Context context, String userId, String orgId)
	{
		return getUserOrgDirectory(context.getFilesDir(), userId, orgId);
	}

	/**
	 * @return The folder, made if needed, or null when it can't be made.
	 */
	protected static File getSubDirectory(File parent, String name)
	{
		File dir = new File(parent, name);
		return dir.isDirectory() || dir.mkdirs() ? dir : null;
	}

	private static File getUserOrgDirectory(File root, String userId, String orgId)
	{
		if (root == null || userId == null)
			return null;
		File dir = getSubDirectory(root, "api_" + userId);
		return dir != null && orgId != null ? getSubDirectory(dir, orgId) : dir;
	}

	/**
	 * @return A cache manager that keeps nothing: results pass through and cache reads find nothing.
	 */
	protected CacheManager createCacheManagerWithoutCachingSupport()
	{
		return new CacheManager()
		{
			@Override
			public <T> T loadDataFromCache(Class<T> clazz, Object cacheKey, long maxTimeInCacheBeforeExpiry)
			{
				return null;
			}

			@Override
			public <T> T saveDataToCacheAndReturnData(T data, Object cacheKey)
			{
				return data;
			}

			@Override
			public boolean isDataInCache(Class<?> clazz, Object cacheKey, long maxTimeInCacheBeforeExpiry)
			{
				return false;
			}

			@Override
			public Date getDateOfDataInCache(Class<?> clazz, Object cacheKey)
			{
				return null;
			}

			@Override
			public boolean removeDataFromCache(Class<?> clazz, Object cacheKey)
			{
				return false;
			}
		};
	}
}
