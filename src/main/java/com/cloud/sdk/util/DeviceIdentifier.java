/*
 * Provides two install-level ids: a random UUID created on first request and kept in a private
 * preferences file, and the system's Android id.
 */
package com.cloud.sdk.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

/** Identifiers of this install: a random UUID made once and kept, and the Android id. */
public final class DeviceIdentifier {

    private static final String PREFS = "cloud_sdk_device";
    private static final String KEY_UUID = "uuid";

    private DeviceIdentifier() {
    }

    /**
     * Synchronized so two threads on a fresh install cannot each make and store a different UUID;
     * apply writes later, but the next read already sees the value.
     */
    public static synchronized String getUuid(Context context) {
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String uuid = sp.getString(KEY_UUID, null);
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            sp.edit().putString(KEY_UUID, uuid).apply();
        }
        return uuid;
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Returns "" for null so callers such as getIdentifier can test isEmpty.
        return id == null ? "" : id;
    }
}
