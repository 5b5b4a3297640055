package com.valrenex.blast.feed.robospice;

import android.app.Application;

import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.valrenex.blast.feed.robospice.request.GetFeedRequest;
import com.valrenex.tokknox.robospice.OkHttpApiService;
import com.valrenex.tokknox.robospice.persistence.JsonObjectPersister;
import com.valrenex.tokknox.users.model.Session;

import java.io.File;

/**
 * RoboSpice service of the feed requests. The last page read of each feed is cached, scoped to the
 * current session's user and organisation.
 */
public class FeedApiService extends OkHttpApiService {
    @Override
    public CacheManager createCacheManager(Application application) throws CacheCreationException {
        Session session = Session.getCurrent();
        File cacheDir = session != null ? getApiResponseCacheDirectory(this, session.getUserId(), session.getOrgId()) : null;
        if (cacheDir == null) {
            return createCacheManagerWithoutCachingSupport();
        }

        CacheManager manager = new CacheManager();
        manager.addPersister(new JsonObjectPersister<>(application, GetFeedRequest.Page.class, cacheDir));
        return manager;
    }
}
