/*
 * Keeps strings in one private SharedPreferences file picked by name. put, putString and remove
 * write through edit().apply(), so a value can be read back at once while the disk write happens
 * later in the background.
 */
package com.pay.billing.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/** A named string store for the billing caches (private SharedPreferences). */
public class KeyValueStore {
    private final SharedPreferences prefs;

    public KeyValueStore(Context context, String name) {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public Map<String, ?> getAll() {
        return prefs.getAll();
    }

    public void put(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void putString(String key, String value) {
        put(key, value);
    }

    /**
     * defValue is returned when the key is absent.
     */
    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }
}
