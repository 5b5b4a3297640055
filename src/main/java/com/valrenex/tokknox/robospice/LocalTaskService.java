package com.valrenex.tokknox.robospice;

import android.app.Application;
import android.net.Uri;

import com.octo.android.robospice.SpiceService;
import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.octo.android.robospice.persistence.exception.CacheLoadingException;
import com.octo.android.robospice.persistence.exception.CacheSavingException;
import com.octo.android.robospice.persistence.file.InFileObjectPersister;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Runs the app's local tasks (no network), such as resizing a photo, and keeps their {@link Uri}
 * results in its cache.
 */
public class LocalTaskService extends SpiceService
{
	@Override
	public CacheManager createCacheManager(Application application) throws CacheCreationException
	{
		CacheManager manager = new CacheManager();
		manager.addPersister(new UriPersister(application, new File(application.getCacheDir(), "local_tasks")));
		return manager;
	}

	/** Keeps a Uri as its string in a file. */
	private static class UriPersister extends InFileObjectPersister<Uri>
	{
		UriPersister(Application application, File cacheFolder) throws CacheCreationException
		{
			super(application, Uri.class, cacheFolder);
		}

		/** Results are the Uri subclasses, such as the one of Uri.fromFile(). */
		@Override
		public boolean canHandleClass(Class<?> clazz)
		{
			return Uri.class.isAssignableFrom(clazz);
		}

		@Override
		protected Uri readCacheDataFromFile(File file) throws CacheLoadingException
		{
			try (DataInputStream in = new DataInputStream(new FileInputStream(file)))
			{
				return Uri.parse(in.readUTF());
			}
			catch (IOException e)
			{
				throw new CacheLoadingException(e);
			}
		}

		@Override
		public Uri saveDataToCacheAndReturnData(Uri data, Object cacheKey) throws CacheSavingException
		{
			try (DataOutputStream out = new DataOutputStream(new FileOutputStream(getCacheFile(cacheKey))))
			{
				out.writeUTF(data.toString());
			}
			catch (IOException e)
			{
				throw new CacheSavingException(e);
			}
			return data;
		}
	}
}
