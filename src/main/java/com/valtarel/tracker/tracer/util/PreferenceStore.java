/*
 * Wraps SharedPreferences files and caches one PreferenceStore per file name. getDefault picks a
 * file per process: the main process and unresolved names share "Tracer", and any other process
 * gets "Tracer_" plus its name with dots turned into underscores. Each new store takes its Context
 * from Tracer.getInstance(), so Tracer.init2 must have run before the first store for a name is
 * created.
 */
package com.valtarel.tracker.tracer.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.valtarel.tracker.tracer.Tracer;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 配置
 */
@SuppressLint("ApplySharedPref")
public final class PreferenceStore 
{
    /**
     * Filled by the first getDefault call after Tracer is initialised, then reused for the life of
     * the process.
     */
    private static String cachedProcessName;
    private static final ConcurrentHashMap<String, PreferenceStore> instances = new ConcurrentHashMap<>();
    private SharedPreferences preferences;

    private PreferenceStore(String name, int mode) {
        // Throws IllegalArgumentException through Tracer.getInstance() when Tracer is not
        // initialised.
        this.preferences = Tracer.getInstance().getContext().getSharedPreferences(name, mode);
    }

    public static PreferenceStore getDefault() 
    {
        // Example: process "com.app:sync" resolves to "sync" and gives "Tracer_sync". Process
        // "com.app" in package "com.app" resolves to "main", which leaves the name empty, and
        // getOrCreate then maps it to "Tracer".
        String name = "";

        if (Tracer.isInitialized()) {
            String processName = PreferenceStore.cachedProcessName;
            if (TextUtils.isEmpty(processName)) {
                processName = ProcessNames.resolveProcessName(Tracer.getProcessName(), Tracer.getInstance().getContext().getPackageName());
                PreferenceStore.cachedProcessName = processName;
            }

            if (!"main".equals(processName) && !"null".equals(processName)) {
                name = "Tracer_" + processName.replace('.', '_');
            }
        }

        return getOrCreate(name, Context.MODE_PRIVATE);
    }

    public void putBooleanAsync(@NonNull String key, boolean value) {
        this.putBoolean(key, value, false);
    }

    /**
     * True for null or for an all-whitespace string such as "  ".
     */
    private static boolean isBlank(String str) {
        if (str == null) {
            return true;
        } else {
            int length = str.length();
            for (int index = 0; index < length; ++index) {
                if (!Character.isWhitespace(str.charAt(index))) {
                    return false;
                }
            }
            return true;
        }
    }

    public static PreferenceStore getNamed(String name) {
        return getOrCreate(name, Context.MODE_PRIVATE);
    }

    /**
     * The mode matters only the first time a name is seen; later calls return the cached store
     * whatever mode they pass.
     */
    public static PreferenceStore getOrCreate(String name, int mode) {
        if (isBlank(name)) {
            name = "Tracer";
        }

        PreferenceStore store = instances.get(name);
        if (store == null) {
            store = new PreferenceStore(name, mode);
            PreferenceStore.instances.put(name, store);
        }

        return store;
    }

    public void putLong(@NonNull String key, long value, boolean commit) {
        // commit writes synchronously on the calling thread and its result is ignored; apply
        // queues the write and returns at once.
        if (commit) {
            this.preferences.edit().putLong(key, value).commit();
        } else {
            this.preferences.edit().putLong(key, value).apply();
        }
    }

    public long getLong(@NonNull String key, long defaultValue) {
        return this.preferences.getLong(key, defaultValue);
    }

    public void putBoolean(@NonNull String key, boolean value, boolean commit) {
        if (commit) {
            this.preferences.edit().putBoolean(key, value).commit();
        } else {
            this.preferences.edit().putBoolean(key, value).apply();
        }
    }

    public boolean getBoolean(@NonNull String key, boolean defaultValue) {
        return this.preferences.getBoolean(key, defaultValue);
    }
}
