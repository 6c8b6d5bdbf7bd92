/*
 * Keeps one process-wide preferences handle that init opens lazily; before init, reads return the
 * caller's default and writes are dropped.
 */
package com.cloud.sdk.activate;

import android.content.Context;
import android.content.SharedPreferences;

/** The activation SDK's stored values (the token), in its own preferences file. */
public final class PrefsStore {
    private static final PrefsStore INSTANCE = new PrefsStore();
    private volatile SharedPreferences prefs;

    private PrefsStore() {
    }

    public static PrefsStore getInstance() {
        return INSTANCE;
    }

    /**
     * The application context keeps no Activity alive; once the handle is set, later calls leave
     * it unchanged.
     */
    public void init(Context context) {
        if (prefs == null) {
            prefs = context.getApplicationContext().getSharedPreferences("cloud_activate", Context.MODE_PRIVATE);
        }
    }

    public String getString(String key, String def) {
        return prefs == null ? def : prefs.getString(key, def);
    }

    public void putString(String key, String value) {
        if (prefs != null) prefs.edit().putString(key, value).apply();
    }
}
