/*
 * Configures the cache of the RoboSpice service that SpiceOrgInfoSource runs its requests on,
 * holding OrganizationList values only.
 */
package com.valrenex.tokknox.users.robospice;

import android.app.Application;

import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.valrenex.tokknox.robospice.OkHttpApiService;
import com.valrenex.tokknox.robospice.persistence.JsonObjectPersister;
import com.valrenex.tokknox.users.model.OrganizationList;

/**
 * RoboSpice service of the organization requests; it caches each user's organizations.
 */
public class OrgInfoSourceService extends OkHttpApiService
{
	@Override
	public CacheManager createCacheManager(Application application) throws CacheCreationException
	{
		CacheManager manager = new CacheManager();
		// OrganizationList is the one persisted type, matching what SpiceOrgInfoSource stores
		// under its per-user UserOrgs key; no other result type gets a persister here.
		manager.addPersister(new JsonObjectPersister<>(application, OrganizationList.class, getSubDirectory(getCacheDir(), "orgs")));
		return manager;
	}
}
