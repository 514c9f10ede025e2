/*
 * Process-wide singleton that needs a context through init before it stores or returns anything.
 * Until then, saving is ignored and getClientId returns null. Saving parses the referrer as a URL
 * query and keeps only the aff_id value.
 */
package com.ralrilin.cleaner.installReferrer;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * The install referrer the store reported, kept in preferences. Its "aff_id" parameter is the
 * client id that analytics and the ad revenue reports name as the install's source.
 */
public class Referrer {
    private static final String PREFERENCES = "procleaner.referrer.preferences";
    private static final String CLIENT_ID_KEY = "aff_id";
    private static final Referrer instance = new Referrer();

    private SharedPreferences preferences;

    public static Referrer getInstance() {
        return instance;
    }

    public void init(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * The referrer is a query string such as "utm_source=google-play&aff_id=42".
     */
    public void saveInstallReferrerFromIntent(String referrer) {
        if (preferences == null || referrer == null) {
            return;
        }
        // Prefixing "?" makes Uri read the string as a query. A referrer without aff_id yields
        // null, and putting null removes any earlier client id.
        String clientId = Uri.parse("?" + referrer).getQueryParameter(CLIENT_ID_KEY);
        preferences.edit().putString(CLIENT_ID_KEY, clientId).apply();
    }

    /**
     * Null until a referrer with a client id has been saved.
     */
    public String getClientId() {
        return preferences == null ? null : preferences.getString(CLIENT_ID_KEY, null);
    }
}
