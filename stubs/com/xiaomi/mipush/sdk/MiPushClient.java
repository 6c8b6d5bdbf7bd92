// Stand-in for Xiaomi's MiPush client (vendor jar, not served by Maven). Written by helper "sdk"
// because com/cloud/opa/push (PushChannels) and com/fenreto/opa/xiaomi call it.
// There is no Xiaomi push service here: registration is refused like on a device without it.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public final class MiPushClient {
    private MiPushClient() {
    }

    public static void registerPush(Context context, String appId, String appKey) {
        if (context == null || appId == null || appKey == null) {
            throw new IllegalArgumentException("context, appId and appKey are required");
        }
    }
}
