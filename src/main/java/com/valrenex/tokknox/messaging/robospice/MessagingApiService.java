/*
 * Builds the cache manager of the messaging requests, with persisters for Message, StringSet and
 * AttachmentsList in a messaging folder under the current session's API cache folder. Without a
 * session, or when no folder can be had, it falls back to a manager without caching support.
 */
package com.valrenex.tokknox.messaging.robospice;

import android.app.Application;

import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.valrenex.tokknox.messaging.model.AttachmentsList;
import com.valrenex.tokknox.messaging.model.Message;
import com.valrenex.tokknox.robospice.OkHttpApiService;
import com.valrenex.tokknox.robospice.persistence.JsonObjectPersister;
import com.valrenex.tokknox.users.model.Session;
import com.valrenex.tokknox.utils.StringSet;

import java.io.File;

/**
 * RoboSpice service of the messaging requests (messages, feed entries, attachments). Its cache is
 * scoped to the current session's user and organisation.
 */
public class MessagingApiService extends OkHttpApiService {
    @Override
    public CacheManager createCacheManager(Application application) throws CacheCreationException {
        Session session = Session.getCurrent();
        // The folder is keyed by the session's user and organisation, so each pairing has a cache
        // of its own.
        File apiDir = session != null ? getApiResponseCacheDirectory(this, session.getUserId(), session.getOrgId()) : null;
        File cacheDir = apiDir != null ? getSubDirectory(apiDir, "messaging") : null;

        // A null folder means there is nowhere to keep files, so
        // createCacheManagerWithoutCachingSupport is used instead of a plain CacheManager.
        CacheManager manager = cacheDir != null ? new CacheManager() : createCacheManagerWithoutCachingSupport();
        manager.addPersister(new JsonObjectPersister<>(application, Message.class, cacheDir));
        manager.addPersister(new JsonObjectPersister<>(application, StringSet.class, cacheDir));
        manager.addPersister(new JsonObjectPersister<>(application, AttachmentsList.class, cacheDir));
        return manager;
    }
}
