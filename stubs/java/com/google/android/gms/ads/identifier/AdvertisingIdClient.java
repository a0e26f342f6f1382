package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Play services' AdvertisingIdClient (com.google.android.gms.ads.identifier):
 * the device has one advertising id, made on the first lookup and kept in the application's
 * preferences. Lookups are serialised on this class, so concurrent callers get the same id. On a
 * device without the ad service (s_bAvailable false) a lookup fails with an IOException.
 */
public class AdvertisingIdClient {
    private static final String PREFERENCE_FILE = "com.google.android.gms.ads.identifier";
    private static final String ID_KEY = "adid";

    public static volatile boolean s_bAvailable = true;

    public static synchronized Info getAdvertisingIdInfo(Context cContext) throws IOException {
        if (!s_bAvailable)
            throw new IOException("the ad service is not available");
        if (cContext == null)
            throw new IllegalArgumentException("context is null");
        SharedPreferences prefs = cContext.getApplicationContext().getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
        String szID = prefs.getString(ID_KEY, null);
        if (szID == null) {
            szID = UUID.randomUUID().toString();
            prefs.edit().putString(ID_KEY, szID).commit();
        }
        return new Info(szID);
    }

    public static class Info {
        private final String m_szID;

        Info(String szID) {
            m_szID = szID;
        }

        public String getId() {
            return m_szID;
        }
    }
}
