// Stand-in for the Xiaomi MiPush SDK (com.xiaomi.mipush.sdk), which is a vendor jar not on Maven
// Central. The push service is a device/host service: a plain stand-in.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.util.Log;

public final class MiPushClient {
    private MiPushClient() {
    }

    /** Checks its arguments like the SDK; registration itself reaches no push service here. */
    public static void registerPush(Context context, String appId, String appKey) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        if (appId == null || appId.trim().isEmpty() || appKey == null || appKey.trim().isEmpty()) {
            throw new IllegalArgumentException("appId and appKey must be set");
        }
        Log.i("MiPushClient", "registerPush: no MiPush service on this device");
    }
}
