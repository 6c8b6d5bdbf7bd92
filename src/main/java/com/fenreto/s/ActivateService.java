/*
 * Runs activation requests for bound clients. activate waits until a background looper thread has
 * handled a message, then runs the request on the calling binder thread and sends the result to
 * each registered callback. onCreate sets up preferences, the looper thread, the handler and the
 * binder, and onDestroy drops the binder and quits the looper. requestActivation checks client
 * initialization and network, and whether a stored token fits the requested type, before building
 * and executing the request.
 */
package com.fenreto.s;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import com.cloud.sdk.activate.ActivateAssist;
import com.cloud.sdk.activate.ActivateClient;
import com.cloud.sdk.activate.ActivateRemoteCallback;
import com.cloud.sdk.activate.ActivateRemoteService;
import com.cloud.sdk.activate.ActivateRequest;
import com.cloud.sdk.activate.ActivateResult;
import com.cloud.sdk.activate.Encryptor;
import com.cloud.sdk.activate.PrefsStore;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

/**
 * A service that allows other process to bind to and share the activate capabilities.
 */
public class ActivateService extends Service {

    private ActivateBinder binder;

    private volatile WorkHandler handler;

    private volatile Looper looper;

    public class ActivateBinder extends ActivateRemoteService.Stub {

        /**
         * addIfAbsent keeps each callback in the list once, so a callback gets one result per
         * activate call.
         */
        private CopyOnWriteArrayList<ActivateRemoteCallback> listeners =
                new CopyOnWriteArrayList<>();

        @Override
        public void registerCallback(ActivateRemoteCallback listener) {
            listeners.addIfAbsent(listener);
        }

        @Override
        public void unregisterCallback(ActivateRemoteCallback listener) {
            if (!listeners.contains(listener)) {
                return;
            }
            listeners.remove(listener);
        }

        @Override
        public void activate(int activeType) {
            // Only types 0 and 1 are accepted; any other value returns without calling any
            // callback.
            if (activeType < 0 || activeType >= 2) {
                return;
            }

            // block until the work thread has handled the message.
            final Semaphore semaphore = new Semaphore(0);
            // The semaphore starts with zero permits, so acquire waits for handleMessage's
            // release; the handler runs messages in order, so anything queued earlier runs first.
            final Message message = handler.obtainMessage(WorkHandler.MSG_WAIT_INITIALIZE, semaphore);
            handler.sendMessage(message);
            try {
                semaphore.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            final ActivateResult result = requestActivation(activeType);
            // One result is computed and sent to every callback; a RemoteException from one is
            // printed and the rest are still called.
            for (ActivateRemoteCallback callback : listeners) {
                try {
                    callback.onResult(result.errorCode, result.token, result.errorMessage);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private final class WorkHandler extends Handler {

        static final int MSG_WAIT_INITIALIZE = 2;

        WorkHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_WAIT_INITIALIZE) {
                ((Semaphore) msg.obj).release();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        PrefsStore.getInstance().init(this);

        HandlerThread workThread = new HandlerThread("ActivateService");
        workThread.start();
        // getLooper waits until the started thread has its looper, so the handler is bound to a
        // running queue.
        looper = workThread.getLooper();
        handler = new WorkHandler(looper);
        binder = new ActivateBinder();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        binder = null;
        // Quitting the looper ends the work thread, and messages still queued are dropped.
        looper.quit();
    }

    private ActivateResult requestActivation(int activeType) {
        if (!ActivateClient.getInstance().isInitialized()) {
            return ActivateResult.fromError("ActivateClient need to be initialized");
        }

        if (!Encryptor.isNetworkConnected(this)) {
            return ActivateResult.fromError("no network connection");
        }

        // The stored token, or an empty string when none is saved.
        final String token =
                PrefsStore.getInstance().getString("token", "");

        // Type 0 requires no stored token and type 1 requires one; e.g. type 0 with a saved token
        // returns "unexpected activate status" without any request.
        final boolean shouldActivate = (activeType == 0);
        final boolean hasToken = !TextUtils.isEmpty(token);
        if ((shouldActivate && hasToken) || (!shouldActivate && !hasToken)) {
            return ActivateResult.fromError("unexpected activate status");
        }

        final ActivateAssist assist = ActivateClient.getInstance().getAssist();

        final ActivateRequest request = new ActivateRequest(activeType, assist, token);

        return request.execute();
    }

}
