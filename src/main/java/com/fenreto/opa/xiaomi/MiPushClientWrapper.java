/*
 * Keeps a process-wide list of push callbacks and passes app registration straight to the Xiaomi
 * push client.
 */
package com.fenreto.opa.xiaomi;

import android.content.Context;

import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.concurrent.CopyOnWriteArrayList;

/** Registers the app with Xiaomi push and keeps the channel callbacks. */
public final class MiPushClientWrapper {

    private static final CopyOnWriteArrayList<IXiaomiPushCallback> callbacks = new CopyOnWriteArrayList<>();

    private MiPushClientWrapper() {
    }

    /**
     * Null, and any callback already in the list, are ignored; the copy-on-write list lets other
     * threads iterate it without locking.
     */
    public static void registerPushCallback(IXiaomiPushCallback callback) {
        if (callback != null && !callbacks.contains(callback)) callbacks.add(callback);
    }

    public static void registerPush(Context context, String appId, String appKey) {
        MiPushClient.registerPush(context, appId, appKey);
    }
}
