/*
 * Keeps one process-wide manager, built on the first getInstance call through the holder class,
 * that owns a HandlerThread and the PullHandler bound to its looper, so pull requests and parsed
 * payloads are handled one at a time off the caller's thread. initialize supplies the Context that
 * SettingsStore later reads through getContext. requestDataUpdate and requestForceUpdate only post
 * codes 2009 and 2011, which PullHandler maps to a normal or a forced pull.
 */
package com.fenreto.opa.remote;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.cloud.basic.log.SdkLog;
import com.cloud.basic.thread.NamedThreadFactory;
import com.cloud.opa.pushstate.EmptyPushState;
import com.cloud.opa.pushstate.PushState;
import com.cloud.opa.push.PushDispatcher;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 数据管理中心
 */

public class OpaManager {

    private static String TAG = "h";
    /**
     * One worker thread with a 20-slot queue; once the queue is full, the oldest waiting task is
     * dropped to admit the new one.
     */
    public static ExecutorService executor = new ThreadPoolExecutor(1, 1, 20, TimeUnit.SECONDS,
            new ArrayBlockingQueue<Runnable>(20), new NamedThreadFactory("config"),
            new ThreadPoolExecutor.DiscardOldestPolicy());
    private HandlerThread thread = new HandlerThread(TAG);
    private com.fenreto.opa.remote.PullHandler handler;
    private PushState dataCache;
    private Context context;


    public static OpaManager getInstance() {
        return com.fenreto.opa.remote.OpaManager.InstanceHolder.instance;
    }

    void initialize(Context context) {
        SdkLog.warn(TAG, "initialize");
        this.context = context;
    }

    PushState getDataCache() {
        return this.dataCache;
    }

    Handler getHandler() {
        return this.handler;
    }

    void requestDataUpdate() {
        Message msg = this.handler.obtainMessage(2009);
        this.handler.sendMessage(msg);
    }

    void requestForceUpdate() {
        Message msg = this.handler.obtainMessage(2011);
        this.handler.sendMessage(msg);
    }

    /**
     * The thread must be started before getLooper, which otherwise returns null; the data cache
     * begins empty and is assigned nowhere else.
     */
    private OpaManager() {
        this.thread.start();
        this.handler = new PullHandler(this.thread.getLooper());
        this.dataCache = new EmptyPushState();
    }

    Context getContext() {
        return context;
    }

    static class WarmUpTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            PushDispatcher.syncPushes();
            return null;
        }
    }

    private static class InstanceHolder {
        private static com.fenreto.opa.remote.OpaManager instance = new OpaManager();

        private InstanceHolder() {
        }
    }


}
