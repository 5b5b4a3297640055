/*
 * Configures the cache of the RoboSpice service for the sign-in and profile requests, where
 * sessions and plain API replies are kept.
 */
package com.valrenex.tokknox.users.robospice;

import android.app.Application;

import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.valrenex.tokknox.robospice.OkHttpApiService;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.robospice.persistence.JsonObjectPersister;
import com.valrenex.tokknox.users.model.Session;

import java.io.File;

/**
 * RoboSpice service of the sign-in and user profile requests.
 */
public class UserApiService extends OkHttpApiService
{
	@Override
	public CacheManager createCacheManager(Application application) throws CacheCreationException
	{
		// Both persisters write into this one users directory, each handling its own class, so
		// Session and ApiResponse values are kept side by side.
		File cacheDir = getSubDirectory(getCacheDir(), "users");

		CacheManager manager = new CacheManager();
		manager.addPersister(new JsonObjectPersister<>(application, Session.class, cacheDir));
		manager.addPersister(new JsonObjectPersister<>(application, ApiResponse.class, cacheDir));
		return manager;
	}
}
