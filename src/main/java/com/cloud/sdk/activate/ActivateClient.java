package com.cloud.sdk.activate;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * The app's handle on activation: init with the app's assist and a listener, then activate(type)
 * runs the request off the main thread, keeps the new token and tells the listener on the main
 * thread.
 */
public final class ActivateClient {
    private static final ActivateClient INSTANCE = new ActivateClient();

    private volatile ActivateAssist assist;
    private volatile ActivateListener listener;
    private volatile String token;

    private ActivateClient() {
    }

    public static ActivateClient getInstance() {
        return INSTANCE;
    }

    public void init(ActivateAssist assist, ActivateListener listener) {
        this.assist = assist;
        this.listener = listener;
        PrefsStore.getInstance().init(assist.getContext());
    }

    public boolean isInitialized() {
        return assist != null;
    }

    public ActivateAssist getAssist() {
        return assist;
    }

    public String getToken() {
        if (token == null) token = PrefsStore.getInstance().getString("token", "");
        return token;
    }

    public void setToken(String token) {
        this.token = token;
        PrefsStore.getInstance().putString("token", token);
    }

    /** @param type 0 first activation, 1 re-activation with the kept token */
    public void activate(Context context, final int type) {
        final ActivateAssist a = assist;
        if (a == null) {
            deliver(ActivateResult.fromError("ActivateClient need to be initialized"));
            return;
        }
        PrefsStore.getInstance().init(context);
        new Thread(() -> {
            ActivateResult result = new ActivateRequest(type, a, getToken()).execute();
            if (result.errorCode == 0 && result.token != null) {
                setToken(result.token);
            }
            deliver(result);
        }, "activate").start();
    }

    private void deliver(final ActivateResult result) {
        final ActivateListener l = listener;
        if (l != null) new Handler(Looper.getMainLooper()).post(() -> l.onResult(result));
    }
}
