package com.fenreto.opa.huawei;

import java.util.concurrent.CopyOnWriteArrayList;

/** Dispatches Huawei push events to the registered channel callbacks. */
public final class HuaweiPushReceiver {

    /** A Huawei push channel; it learns its token by its own means. */
    public interface IPushCallback {
    }

    private static final CopyOnWriteArrayList<IPushCallback> callbacks = new CopyOnWriteArrayList<>();

    private HuaweiPushReceiver() {
    }

    public static void registerPushCallback(IPushCallback callback) {
        if (callback != null && !callbacks.contains(callback)) callbacks.add(callback);
    }
}
