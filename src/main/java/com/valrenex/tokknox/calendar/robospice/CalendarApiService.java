package com.valrenex.tokknox.calendar.robospice;

import android.app.Application;

import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.valrenex.tokknox.calendar.model.CalendarsList;
import com.valrenex.tokknox.robospice.OkHttpApiService;
import com.valrenex.tokknox.robospice.persistence.JsonObjectPersister;

import java.io.File;

/**
 * RoboSpice service of the calendar requests. The calendar list is cached under a key that names
 * the user and organisation (GetCalendarsRequest.createCacheKey).
 */
public class CalendarApiService extends OkHttpApiService {
    @Override
    public CacheManager createCacheManager(Application application) throws CacheCreationException {
        File cacheDir = getSubDirectory(getCacheDir(), "calendar");

        CacheManager manager = new CacheManager();
        manager.addPersister(new JsonObjectPersister<>(application, CalendarsList.class, cacheDir));
        return manager;
    }
}
