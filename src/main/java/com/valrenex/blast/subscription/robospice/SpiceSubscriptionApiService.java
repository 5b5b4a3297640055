/*
 * Builds the RoboSpice cache for the subscription service from directories scoped to the current
 * session's user and organization. If either the response cache directory or the "subscriptions"
 * subdirectory is missing, it starts from the base class's manager without caching support;
 * otherwise it starts from a fresh CacheManager. Either way it adds persisters for StringSet and
 * ApiResponse, the result classes SpiceSubscriptionApi uses.
 */
package com.valrenex.blast.subscription.robospice;

import android.app.Application;

import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.valrenex.tokknox.robospice.OkHttpApiService;
import com.valrenex.tokknox.robospice.model.ApiResponse;
import com.valrenex.tokknox.robospice.persistence.JsonObjectPersister;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.StringSet;

import java.io.File;

public class SpiceSubscriptionApiService extends OkHttpApiService {
    @Override
    public CacheManager createCacheManager(Application application) throws CacheCreationException {
        Session session = Session.getCurrent();
        // With no current session, both ids are null and are passed on as null to the directory
        // lookups.
        String userId = session != null ? session.getUserId() : null;
        String orgId = session != null ? session.getOrgId() : null;
        File cacheDir = getApiResponseCacheDirectory(this, userId, orgId);
        File intCacheDir = getInternalUserOrgCacheDirectory(this, userId, orgId);
        File subCacheDir = null;
        if (intCacheDir != null) {
            subCacheDir = getSubDirectory(intCacheDir, "subscriptions");
        }

        CacheManager manager;
        if (cacheDir == null || subCacheDir == null) {
            manager = createCacheManagerWithoutCachingSupport();
        } else {
            manager = new CacheManager();
        }

        manager.addPersister(new JsonObjectPersister<>(application, StringSet.class, cacheDir));
        manager.addPersister(new JsonObjectPersister<>(application, ApiResponse.class, cacheDir));
        return manager;
    }
}
