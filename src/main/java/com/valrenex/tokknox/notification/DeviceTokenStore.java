package com.valrenex.tokknox.notification;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * This install's push token and the app's id, as the server knows the device by them. The token is
 * made once and kept in the preferences.
 */
public class DeviceTokenStore {
    private static final String PREF_FILE = "DeviceToken.pref";
    private static final String PREF_KEY_TOKEN = "Token";

    private final Context context;

    public DeviceTokenStore(Context context) {
        this.context = context.getApplicationContext();
    }

    public synchronized String getToken() throws Exception {
        SharedPreferences sp = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        String token = sp.getString(PREF_KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            sp.edit().putString(PREF_KEY_TOKEN, token).commit();
        }
        return token;
    }

    public String getAppId() {
        return context.getPackageName();
    }
}
