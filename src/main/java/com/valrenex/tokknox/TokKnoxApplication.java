package com.valrenex.tokknox;

import android.app.Application;

import com.valrenex.tokknox.analytics.LogAnalyticsService;
import com.valrenex.tokknox.notification.DeviceTokenStore;
import com.valrenex.tokknox.users.model.Session;

import java.util.HashMap;
import java.util.Map;

/**
 * Restores the saved session at start and holds the app-wide services.
 */
public class TokKnoxApplication extends Application
{
    private final Map<String, Object> services = new HashMap<>();
    private DeviceTokenStore deviceTokenStore;

    @Override
    public void onCreate()
    {
        super.onCreate();
        deviceTokenStore = new DeviceTokenStore(this);
        services.put("Analytics", new LogAnalyticsService());
        Session.restore(this);
    }

    /**
     * @return The service of that name, or null when there is none.
     */
    public Object getService(String name)
    {
        return services.get(name);
    }

    public DeviceTokenStore getDeviceTokenStore()
    {
        return deviceTokenStore;
    }
}
