package com.cloud.sdk.device;

import android.content.Context;

/** Device identifiers for the app's own modules (install UUID, Android id), see util.DeviceIdentifier. */
public final class DeviceIdentifier {
    private DeviceIdentifier() {
    }

    public static String getUUID(Context context) {
        return com.cloud.sdk.util.DeviceIdentifier.getUuid(context);
    }

    /** The id the app reports users by: the install UUID. */
    public static String getDeviceId(Context context) {
        return getUUID(context);
    }

    /** Android id, or the install UUID when the device gives none. */
    public static String getIdentifier(Context context) {
        String id = getAndroidId(context);
        return id.isEmpty() ? getUUID(context) : id;
    }

    public static String getAndroidId(Context context) {
        return com.cloud.sdk.util.DeviceIdentifier.getAndroidId(context);
    }
}
