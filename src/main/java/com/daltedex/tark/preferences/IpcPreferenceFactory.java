/*
 * Hands out SharedPreferences backed by MMKV, one instance per preference name for the life of the
 * process. getPreference times the synchronized openPreference call. On a cache miss,
 * openPreference initialises MMKV, opens a multi-process store, wraps it, copies in any legacy
 * SharedPreferences data once, and then caches it.
 */
package com.daltedex.tark.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.tencent.mmkv.MMKV;

import java.util.HashMap;

public class IpcPreferenceFactory {
    /**
     * Created lazily inside the synchronized openPreference and never cleared. Repeated names
     * reuse the cached wrapper.
     */
    private static HashMap<String, MmkvSharedPreferences> preferenceCache;

    /**
     * The elapsed time is logged only when PrefDebugConfig.debugEnabled is set.
     */
    protected static SharedPreferences getPreference(final Context context, final String preferenceName, boolean multiProcess) {
        long ts = System.currentTimeMillis();
        SharedPreferences preference = openPreference(context, preferenceName);
        if (PrefDebugConfig.debugEnabled) {
            Log.i("Preference", "time to create preference: " + preferenceName + ": " + (System.currentTimeMillis() - ts));
        }
        return preference;
    }

    private static synchronized SharedPreferences openPreference(final Context context,
                                                           final String preferenceName) {
        if (preferenceCache != null && preferenceCache.containsKey(preferenceName)) {
            return preferenceCache.get(preferenceName);
        }
        if (preferenceCache == null) {
            preferenceCache = new HashMap<>(2);
        }
        // MMKV must be initialised before mmkvWithID. The initializer returns at once after its
        // first call.
        MmkvInitializer.initialize(context);
        MMKV mmkv = MMKV.mmkvWithID(preferenceName, MMKV.MULTI_PROCESS_MODE);
        MmkvSharedPreferences mmkvPreference = new MmkvSharedPreferences(mmkv);
        migrateLegacyData(context, mmkvPreference, preferenceName);
        // The store is cached only after migration finishes. If migration throws, nothing is
        // cached and the next open tries again.
        preferenceCache.put(preferenceName, mmkvPreference);
        return mmkvPreference;
    }

    /**
     * 从SharedPreferences迁移到MMKV，只迁移一次
     *
     * @param prefName       SP的文件名
     */
    private static void migrateLegacyData(Context context, MmkvSharedPreferences mmkvPreference, String prefName) {
        // The marker lives inside the MMKV store itself. For example, prefName "settings" gives
        // the key "has_migrate_settings_data".
        String hasMigrateDataKey = "has_migrate_" + prefName + "_data";
        if (!mmkvPreference.getBoolean(hasMigrateDataKey, false)) {
            // 没迁移数据
            if (PrefDebugConfig.debugEnabled) {
                Log.i("Preference", "mmkv IPCPreference----migrate");
            }
            SharedPreferences legacyPrefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
            mmkvPreference.migrateFrom(legacyPrefs); // 迁移数据
            // The flag is written after migrateFrom, so a migration that throws leaves it unset
            // and is retried on the next open.
            mmkvPreference.putBoolean(hasMigrateDataKey, true);
        }
    }
}
