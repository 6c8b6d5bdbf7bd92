/*
 * Keeps one connection to RemoteService and sends push checks, event lookups and reported data
 * across that binder. start restarts and binds the service. When the connection arrives, the
 * client registers an IRemoteListener that answers the service's questions from the AppEnvironment
 * read at construction, then replays data queued while unbound. Each request method reads
 * remoteService once into a local and falls back when it is null: check requests finish the
 * callback at once, getPushEvents returns null, and sendData queues.
 */
package com.fenreto.opa.remote;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.cloud.basic.Cloud;
import com.cloud.basic.log.SdkLog;
import com.cloud.push.OpaManager;
import com.cloud.opa.config.AppEnvironment;
import com.cloud.opa.config.defaults.DefaultAppEnvironment;
import com.cloud.opa.push.PushDispatcher;
import com.fenreto.opa.response.PushEvent;
import com.fenreto.p.TrustMeta;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RemoteClient {

    /**
     * Holder idiom: the instance is built on the first getInstance call under the JVM's class
     * initialization, so no explicit locking is needed.
     */
    private static class ClientHolder {
        private static RemoteClient instance = new RemoteClient();
    }

    public static RemoteClient getInstance() {
        return ClientHolder.instance;
    }

    private static final String TAG = "l";

    /**
     * Written only in the connection callbacks. It is null before the first connection, after a
     * disconnect, and whenever onServiceConnected returns early.
     */
    private volatile IRemoteService remoteService = null;
    private final Object lock = new Object();
    /**
     * Data reported while unbound, kept in arrival order until a completed connection replays it.
     */
    private ArrayList<String> pendingData = new ArrayList<>();
    /**
     * Read once when the singleton is built, so a recorder set on OpaManager later is not seen by
     * this client.
     */
    private AppEnvironment dataProvider;

    private RemoteClient() {
        dataProvider = OpaManager.getRecorder();
    }

    /**
     * Does nothing without a Cloud context. Otherwise it stops any running RemoteService, asks for
     * a fresh start, runs ServiceLauncher.prepare with this class's tag, then binds; the result
     * arrives later through connection.
     */
    public void start() {
        final Context context = Cloud.getContext();
        if (context == null) {
            return;
        }
        stopService(context);
        startService(context);
        ServiceLauncher.prepare(context, TAG);
        bindService(context);
    }

    private void bindService(Context context) {
        final Context appContext = context.getApplicationContext();
        Intent intent = new Intent(context, RemoteService.class);
        // BIND_AUTO_CREATE creates the service if none is running when the bind is made.
        appContext.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    private void stopService(Context context) {
        Intent intent = new Intent(context, RemoteService.class);
        try {
            context.stopService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startService(Context context) {
        Intent intent = new Intent(context, RemoteService.class);
        try {
            context.startService(intent);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Reports only completion, and the service's onSuccess is dropped. callback.onFinished is
     * reached from the service's onFinished, after a failed subscribe, or at once when unbound; a
     * null callback is allowed.
     */
    public void requestCheck(String eventId, String eventType, PushDispatcher.PushCallback callback) {
        IRemoteService service = remoteService;
        if (service != null) {
            try {
                service.subscribeEvent(eventId,eventType, new EventCallback.Stub() {
                    @Override
                    public void onSuccess() throws RemoteException {
                    }

                    @Override
                    public void onFinished() throws RemoteException {
                        if (callback != null) {
                            callback.onFinished();
                        }
                    }
                });
            } catch (RemoteException e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.onFinished();
                }
            }
        }else {
            if (callback!=null){
                callback.onFinished();
            }
        }
    }

    /**
     * Same as requestCheck, but also forwards the service's onSuccess. When unbound or on a
     * RemoteException, only onFinished is called.
     */
    public void requestCheckWithSuccess(String eventId, String eventType, PushDispatcher.PushCallback callback) {
        IRemoteService service = remoteService;
        if (service != null) {
            try {
                service.subscribeEvent(eventId,eventType, new EventCallback.Stub() {
                    @Override
                    public void onSuccess() throws RemoteException {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }

                    @Override
                    public void onFinished() throws RemoteException {
                        if (callback != null) {
                            callback.onFinished();
                        }
                    }
                });
            } catch (RemoteException e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.onFinished();
                }
            }
        }else {
            if (callback!=null){
                callback.onFinished();
            }
        }
    }

    /**
     * Returns null, not an empty list, when unbound or when the call fails, so callers must check
     * for null.
     */
    public List<PushEvent> getPushEvents(){
        IRemoteService service = remoteService;
        if (service != null) {
            try {
                return service.getPushEvents();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public void sendData(String data) {
        IRemoteService service = remoteService;
        if (service != null) {
            try {
                service.reportEvent(data);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }else {
            // Queued under the lock, with the field read again there. onServiceConnected replays and
            // clears the list under the same lock.
            synchronized (lock) {
                service = remoteService;
                if (service == null) {
                    pendingData.add(data);
                    return;
                }
            }
            try {
                service.reportEvent(data);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Skips setup when there is no usable recorder: none at all, exactly
            // DefaultAppEnvironment (a subclass still passes), or RemoteSystem's
            // SystemDataProvider. In each case remoteService stays null, so sendData keeps queuing
            // and check requests finish at once.
            if (dataProvider==null || dataProvider.getClass()== DefaultAppEnvironment.class){
                return;
            }
            if (dataProvider instanceof RemoteSystem.SystemDataProvider){
                SdkLog.debug(TAG,"Remote Init Fail");
                return;
            }
            remoteService = IRemoteService.Stub.asInterface(service);
            SdkLog.warn(TAG,"onServiceConnected: " + remoteService);
            try {
                // Each getter forwards to dataProvider at call time, so the service process always
                // reads this process's current values.
                remoteService.registerCallback(new IRemoteListener.Stub() {
                    @Override
                    public String getServerUrl() {
                        return dataProvider.getServerUrl();
                    }

                    @Override
                    public String getAccountId() {
                        return dataProvider.getAccountId();
                    }

                    @Override
                    public String getSessionId() {
                        return dataProvider.getSessionId();
                    }

                    @Override
                    public String getDeviceId() {
                        return dataProvider.getDeviceId();
                    }

                    @Override
                    public String getUserId() {
                        return dataProvider.getUserId();
                    }

                    @Override
                    public String getDeviceToken() {
                        return dataProvider.getDeviceToken();
                    }

                    @Override
                    public TrustMeta getTrustMeta() {
                        return dataProvider.getTrustMeta();
                    }

                    @Override
                    public String getRegion() {
                        return dataProvider.getRegion();
                    }

                    @Override
                    public String getChannelId() {
                        return dataProvider.getChannelId();
                    }

                    @Override
                    public String getFlavor() {
                        return dataProvider.getFlavor();
                    }

                    @Override
                    public String getDebugFlag() {
                        // The boolean crosses as "1" or "0"; SystemDataProvider.isDebug turns "1"
                        // back into true.
                        return dataProvider.isDebug() ? "1":"0";
                    }

                    @Override
                    public String getEnvironment() {
                        return dataProvider.getEnvironment();
                    }

                    @Override
                    public void track(String eventId, String result, Map properties) {
                        dataProvider.track(eventId,result,properties);
                    }

                    @Override
                    public String getOrDefault(String key, String defaultValue) {
                        return dataProvider.getOrDefault(key,defaultValue);
                    }

                    // Returns false for a null event, or for one that
                    // PushDispatcher.parsePushEvent turns into null.
                    @Override
                    public boolean checkEvent(PushEvent event, boolean isTest) {
                        if (event==null){
                            return false;
                        }
                        if (PushDispatcher.parsePushEvent(event, isTest)==null){
                            SdkLog.debug(TAG, "checkEventToSchema: error data schema");
                            return false;
                        }
                        return true;
                    }
                });
                // These three calls run once per connection, after the listener is registered and
                // before the replay. A RemoteException in any of them skips the replay and leaves
                // pendingData as it is.
                remoteService.startPolling();
                remoteService.stopPolling();
                remoteService.flushEvents();
                // Replays queued data in order and skips null entries. Each entry is removed once
                // reported, so if a report throws, only the unsent entries stay queued.
                synchronized (lock){
                    while (!pendingData.isEmpty()) {
                        String str = pendingData.get(0);
                        if (str != null){
                            SdkLog.warn(TAG,"onServiceConnected: " + str);
                            remoteService.reportEvent(str);
                        }
                        pendingData.remove(0);
                    }
                    pendingData.clear();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // From here on, sendData queues again and check requests finish at once until the next
            // onServiceConnected.
            remoteService = null;
        }
    };
}
