/*
 * Starts the push managers once, registers a receiver for connectivity, user-present and
 * device-idle broadcasts, and passes push display, removal, click and cancel events to
 * PushEventManager. setClient stores an IRemoteListener. setContext then installs a context
 * provider and makes SystemDataProvider OpaManager's recorder. Each SystemDataProvider getter goes
 * through a private helper that calls that listener across the binder. Environment data is
 * therefore fetched at every call, with a fixed fallback when no listener is set or the call
 * fails.
 */
package com.fenreto.opa.remote;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.RemoteException;

import androidx.annotation.Nullable;

import com.cloud.basic.Cloud;
import com.cloud.basic.context.ContextProvider;
import com.cloud.basic.log.SdkLog;
import com.cloud.push.OpaManager;
import com.cloud.opa.config.AppEnvironment;
import com.fenreto.opa.response.PushEvent;
import com.fenreto.p.TrustMeta;

import java.util.List;
import java.util.Map;

class RemoteSystem {

    private static class SystemHolder {
        private static RemoteSystem instance = new RemoteSystem();
    }

    static RemoteSystem getInstance() {
        return SystemHolder.instance;
    }

    private static final String TAG = RemoteSystem.class.getSimpleName();
    private RemoteReceiver receiver = new RemoteReceiver();
    /**
     * Set after the first registration and never reset here, so later registerReceiver calls do
     * nothing.
     */
    private boolean registered = false;
    private boolean initialized;
    /**
     * Starts as Cloud's context when the instance is built; init replaces it with the context
     * passed in.
     */
    private Context context = Cloud.getContext();
    /**
     * Used by every private getter below; null until setClient.
     */
    private IRemoteListener client;
    private com.fenreto.opa.remote.OpaManager opaManager = com.fenreto.opa.remote.OpaManager.getInstance();
    private PushEventManager eventManager = PushEventManager.getInstance();
    private UpdateDispatcher updateDispatcher = new UpdateDispatcher();
    private RemoteConfig remoteConfig = RemoteConfig.getInstance();

    private RemoteSystem() {
    }

    /**
     * Double-checked on initialized, with the class as lock, so the steps run once even when
     * several threads call init. The order is OpaManager, then RemoteStarter, then RemoteConfig.
     * If a step throws, initialized stays false and the next call repeats every step.
     */
    void init(Context context) {
        if (!initialized) {
            synchronized (RemoteSystem.class) {
                if (!initialized) {
                    this.context = context;
                    opaManager.initialize(context);
                    RemoteStarter.getInstance().start();
                    remoteConfig.initialize(context);
                    initialized = true;
                }
            }
        }
    }

    void refreshCache() {
        eventManager.initialize();
    }

    /**
     * Returns at once when there is no context.
     */
    void registerReceiver() {
        if (context == null) {
            return;
        }
        if (!registered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            // Device-idle broadcasts exist only from API 23 (Android M), so older versions listen
            // for the other two actions only.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                filter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
            }
            context.getApplicationContext().registerReceiver(receiver,filter);
            registered = true;
        }
    }

    void tryUpdatePullData() {
        SdkLog.warn(TAG, "tryUpdatePullData:withDelay:false");
        updateDispatcher.requestUpdate();
    }

    void setClient(IRemoteListener client) {
        this.client = client;
    }

    IRemoteListener getClient() {
        return client;
    }

    /**
     * Does nothing until setClient has stored a listener, so setClient must come first. After
     * this, Cloud hands out the given context's application context, and OpaManager's recorder
     * reads through the listener.
     */
    void setContext(final Context context) {
        if (client == null) {
            return;
        }
        Cloud.getInstance().setProvider(new ContextProvider() {
            @Override
            public Context getContext() {
                return context.getApplicationContext();
            }
        });
        OpaManager.getInstance().setRecorder(new SystemDataProvider());
    }

    /**
     * The raw JSON array text goes to UpdateDispatcher unchanged, and in full to the warn log.
     */
    void processThirdPartyData(String jsonArraySource) {
        SdkLog.warn(TAG, "processThirdPartyData: jsonArraySource:" + jsonArraySource );
        updateDispatcher.processThirdPartyData(jsonArraySource);
    }

    List<PushEvent> getPushEvents() {
        SdkLog.warn(TAG, "checkPush");
        return eventManager.getAvailableEvents();
    }

    void onEffectiveDisplay(String eventId, String eventType, EventCallback callback) {
        SdkLog.warn(TAG, "shown: pushId:" + eventId);
        eventManager.onEffectiveDisplay(eventId,eventType, callback);
    }

    /**
     * The event methods only forward to PushEventManager. onPush removes, onShown updates with the
     * result, onDismiss records a click, and sendCache cancels.
     */
    void onPush(String eventId) {
        eventManager.onPushRemoved(eventId);
    }

    void onShown(String eventId, String result) {
        eventManager.onPushUpdated(eventId, result);
    }

    void onDismiss(String eventId) {
        eventManager.onEventClicked(eventId);
    }

    void sendCache(String eventId) {
        eventManager.onPushCancelled(eventId);
    }

    /**
     * Each private getter calls one listener method and returns its value, null included; with no
     * listener or on a RemoteException it returns a fixed fallback. Go by the call, not the getter
     * name: this one returns the listener's debug flag string.
     */
    private String getAppVersion() {
        if (client != null) {
            try {
                return client.getDebugFlag();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    private String getChannel() {
        if (client != null) {
            try {
                return client.getDeviceToken();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    private String getAppId() {
        if (client != null) {
            try {
                return client.getEnvironment();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // The environment falls back to "test" rather than the empty string that most other string
        // getters use.
        return "test";
    }

    private String getServerUrl() {
        if (client != null) {
            try {
                return client.getServerUrl();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // The server URL falls back to a loopback address when no listener answers.
        return "http://127.0.0.1";
    }

    private String getAccount() {
        if (client != null) {
            try {
                return client.getAccountId();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    private String getToken() {
        if (client != null) {
            try {
                return client.getSessionId();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    private String getBrand() {
        if (client != null) {
            try {
                return client.getDeviceId();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    private String getDeviceId() {
        if (client != null) {
            try {
                return client.getUserId();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    private String getUserId() {
        if (client != null) {
            try {
                return client.getRegion();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    private String getModel() {
        if (client != null) {
            try {
                return client.getChannelId();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    private String getOsVersion() {
        if (client != null) {
            try {
                return client.getFlavor();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    private TrustMeta getTrustMeta() {
        if (client != null) {
            try {
                return client.getTrustMeta();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Falls back to the caller's default, so a missing listener behaves like a missing key.
     */
    private String getOrDefault(String key, String defaultVal) {
        if (client != null) {
            try {
                return client.getOrDefault(key, defaultVal);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return defaultVal;
    }

    /**
     * Without a listener the event is dropped and nothing is queued.
     */
    private void track(String eventId, String result, Map<String, Object> properties) {
        if (client != null) {
            try {
                client.track(eventId, result, properties);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each method reaches the listener method of the same name through a helper with another name.
     * For example, getUserId calls the helper getDeviceId, which calls client.getUserId, and
     * getRegion calls getUserId, which calls client.getRegion.
     */
    public static class SystemDataProvider implements  AppEnvironment {

        @Override
        public String getAccountId() {
            return RemoteSystem.getInstance().getAccount();
        }

        @Override
        public String getSessionId() {
            return RemoteSystem.getInstance().getToken();
        }

        @Override
        public String getDeviceId() {
            return RemoteSystem.getInstance().getBrand();
        }

        @Override
        public String getUserId() {
            return RemoteSystem.getInstance().getDeviceId();
        }

        @Override
        public String getServerUrl() {
            return RemoteSystem.getInstance().getServerUrl();
        }

        @Override
        public String getDeviceToken() {
            return RemoteSystem.getInstance().getChannel();
        }

        @Override
        public TrustMeta getTrustMeta() {
            return RemoteSystem.getInstance().getTrustMeta();
        }

        @Nullable
        @Override
        public String getRegion() {
            return RemoteSystem.getInstance().getUserId();
        }

        @Override
        public String getChannelId() {
            return RemoteSystem.getInstance().getModel();
        }

        @Override
        public String getFlavor() {
            return RemoteSystem.getInstance().getOsVersion();
        }

        @Override
        public boolean isDebug() {
            // Anything but "1", including the empty fallback, reads as false.
            return "1".equals(RemoteSystem.getInstance().getAppVersion());
        }

        @Override
        public String getEnvironment() {
            return RemoteSystem.getInstance().getAppId();
        }

        @Override
        public String getOrDefault(String key, String defaultValue) {
            return RemoteSystem.getInstance().getOrDefault(key, defaultValue);
        }

        @Override
        public void track(String eventId, String result, Map<String, Object> properties) {
            RemoteSystem.getInstance().track(eventId,result,properties);
        }
    }
}
