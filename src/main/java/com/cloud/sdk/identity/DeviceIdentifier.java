package com.cloud.sdk.identity;

import android.content.Context;

/** The install's id for attribution (click ids): the install UUID. */
public final class DeviceIdentifier {
    private DeviceIdentifier() {
    }

    public static String getId(Context context) {
        return com.cloud.sdk.util.DeviceIdentifier.getUuid(context);
    }
}
