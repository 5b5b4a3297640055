package com.valrenex.tokknox.robospice.persistence;

import android.app.Application;

import com.fatboyindustrial.gsonjodatime.Converters;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.octo.android.robospice.persistence.exception.CacheLoadingException;
import com.octo.android.robospice.persistence.exception.CacheSavingException;
import com.octo.android.robospice.persistence.file.InFileObjectPersister;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

/**
 * Keeps RoboSpice results of one class (or of a class extending it) as JSON files in a cache
 * folder (RoboSpice's default folder when none is given).
 */
public class JsonObjectPersister<T> extends InFileObjectPersister<T>
{
	private static final String CHARSET = "UTF-8";

	private final Gson gson = Converters.registerAll(new GsonBuilder()).create();

	public JsonObjectPersister(Application application, Class<T> clazz, File cacheFolder) throws CacheCreationException
	{
		super(application, clazz, cacheFolder);
	}

	/**
	 * Also takes the classes that extend it, such as a reply that adds its result fields to a
	 * message; they are kept as the class itself.
	 */
	@Override
	public boolean canHandleClass(Class<?> clazz)
	{
		return getHandledClass().isAssignableFrom(clazz);
	}

	@Override
	protected T readCacheDataFromFile(File file) throws CacheLoadingException
	{
		try (Reader reader = new InputStreamReader(new FileInputStream(file), CHARSET))
		{
			return gson.fromJson(reader, getHandledClass());
		}
		catch (IOException | JsonParseException e)
		{
			throw new CacheLoadingException(e);
		}
	}

	@Override
	public T saveDataToCacheAndReturnData(T data, Object cacheKey) throws CacheSavingException
	{
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(getCacheFile(cacheKey)), CHARSET))
		{
			gson.toJson(data, getHandledClass(), writer);
		}
		catch (IOException | JsonParseException e)
		{
			throw new CacheSavingException(e);
		}
		return data;
	}
}
