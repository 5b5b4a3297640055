/*
 * Builds the RoboSpice cache for SpiceUsersSource in a directory picked from the current session's
 * user and organization, so SpiceUsersSource's fixed keys such as Groups refer to that one user
 * and organization.
 */
package com.valrenex.tokknox.users.robospice;

import android.app.Application;

import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.valrenex.tokknox.robospice.OkHttpApiService;
import com.valrenex.tokknox.robospice.persistence.JsonObjectPersister;
import com.valrenex.tokknox.users.model.GroupsList;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.users.model.User;

import java.io.File;

/**
 * RoboSpice service of the users and groups requests, whose cache is scoped to the current
 * session's user and organization.
 */
public class UsersSourceService extends OkHttpApiService
{
	@Override
	public CacheManager createCacheManager(Application application) throws CacheCreationException
	{
		Session session = Session.getCurrent();
		// Without a current session there is no user or organization to scope by; a null
		// directory, from either cause, falls back to a manager without caching support.
		File cacheDir = session != null ? getApiResponseCacheDirectory(this, session.getUserId(), session.getOrgId()) : null;
		if (cacheDir == null)
			return createCacheManagerWithoutCachingSupport();

		CacheManager manager = new CacheManager();
		// User and GroupsList are the two types SpiceUsersSource reads from and writes to this
		// cache.
		manager.addPersister(new JsonObjectPersister<>(application, User.class, cacheDir));
		manager.addPersister(new JsonObjectPersister<>(application, GroupsList.class, cacheDir));
		return manager;
	}
}
