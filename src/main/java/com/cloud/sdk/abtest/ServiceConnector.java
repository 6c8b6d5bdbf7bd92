/*
 * Sends commands to ABTestService as intents and keeps a binding to it so that it can also call
 * the service's binder interface directly. initialize must run first, because it stores the
 * Context that every intent and the bind use. A command sent while unbound is parked in
 * intentBacklog and a bind is requested. onServiceConnected then replays the parked intents in
 * insertion order, and while bound, commands go straight to the service. On connect a callback is
 * also handed over that turns the service's change notifications into ABTestClient.onConfigUpdated
 * calls.
 */
package com.cloud.sdk.abtest;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.compat.service.v2.CompatServiceStarter;
import com.fenreto.p.TrustMeta;
import com.fenreto.s.ABTestService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

class ServiceConnector {
    private Context context;
    private final ABTestClient listener;
    /**
     * Non-null exactly while connected: set in onServiceConnected, cleared in
     * onServiceDisconnected, and tested by isBound.
     */
    private RemoteService remoteService = null;
    /**
     * Intents waiting for a connection, keyed by action. Queuing a second intent with the same
     * action replaces the first but keeps its original position, so only the latest token update,
     * for example, is replayed. Access is guarded by the map's own monitor.
     */
    private final LinkedHashMap<String, Intent> intentBacklog;

    ServiceConnector(ABTestClient client) {
        this.listener = client;
        this.intentBacklog = new LinkedHashMap<>();
    }

    private Intent createBindIntent() {
        Intent intent = new Intent(context, ABTestService.class);
        intent.setAction("abtest.action.bind_service");
        return intent;
    }

    private boolean isBound() {
        return (remoteService != null);
    }

    void initialize(
            Context context,
            String appId,
            String identifier,
            String rawIdentifier,
            TrustMeta trustMeta,
            ArrayList<String> divNames) {
        this.context = context;
        Intent initIntent = createInitializeIntent(appId, identifier, rawIdentifier, trustMeta, divNames);
        startServiceAfterBind(initIntent);
    }

    private Intent createTokenUpdateIntent(String token, String hostName) {
        Intent intent = new Intent(context, ABTestService.class);
        intent.setAction("abtest.action.token_update");
        intent.putExtra("extra_token", token);
        intent.putExtra("extra_server_address", hostName);
        return intent;
    }

    /**
     * The intent is sent on every call, but token_timestamp is written only while it still holds
     * 0. It therefore keeps the time of the first token update.
     */
    void updateToken(String token, String hostName) {
        Intent tokenUpdateIntent = createTokenUpdateIntent(token, hostName);
        startServiceAfterBind(tokenUpdateIntent);
        long storedTs = ABTestSettings.getInstance().getLongSetting("token_timestamp", 0L);
        if (storedTs == 0L) {
            ABTestSettings.getInstance().setLongSetting("token_timestamp", System.currentTimeMillis());
        }
    }

    private Intent createTriggerIntent(ArrayList<String> divNames, boolean needFetch) {
        Intent intent = new Intent(context, ABTestService.class);
        intent.setAction("abtest.action.trigger_diversion");
        intent.putExtra("extra_diversions", divNames);
        intent.putExtra("extra_need_sync", needFetch);
        return intent;
    }

    /**
     * When bound, the refresh goes through the binder and no intent is sent, and a RemoteException
     * is only logged. Otherwise the same request travels as a trigger_diversion intent through the
     * backlog path.
     */
    void triggerDiversions(ArrayList<String> divNames, boolean needFetch) {
        if (isBound()) {
            try {
                remoteService.refreshExps(divNames, needFetch);
            } catch (RemoteException e) {
                ABTestLog.printException(e);
            }
        } else {
            Intent triggerIntent = createTriggerIntent(divNames, needFetch);
            startServiceAfterBind(triggerIntent);
        }
    }

    /**
     * Each notifyChanged call from the service is forwarded to listener.onConfigUpdated.
     */
    private ClientCallback.Stub callback = new ClientCallback.Stub() {
        @Override
        public void notifyChanged() throws RemoteException {
            listener.onConfigUpdated();
        }
    };

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ABTestLog.info("ServiceConnector", "onServiceConnected: name=[%s], service=[%s]",
                    name, service);
            // Set before the backlog is drained, so from this point on startServiceAfterBind
            // starts the service directly instead of queueing.
            remoteService = RemoteService.Stub.asInterface(service);
            try {
                // ABTestService adds the callback in unregisterCallback (its two names are swapped).
                remoteService.unregisterCallback(callback);
            } catch (RemoteException e) {
                ABTestLog.printException(e);
            }
            LinkedHashMap<String, Intent> copied;
            // The backlog is copied and cleared under the lock, and the intents are started after
            // the lock is released, so new callers are not blocked while services start.
            synchronized (intentBacklog) {
                copied = new LinkedHashMap<>(intentBacklog);
                intentBacklog.clear();
            }
            for (Map.Entry<String, Intent> entry : copied.entrySet()) {
                ABTestLog.debug("ServiceConnector",
                        "onServiceConnected: handle intentBacklog, action=[%s]", entry.getValue().getAction());
                try {
                    CompatServiceStarter.getInstance().startService(context, ABTestService.class, entry.getValue());
                } catch (IllegalStateException error) {
                    ABTestLog.printException(error);
                } catch (SecurityException error) {
                    ABTestLog.printException(error);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            ABTestLog.info("ServiceConnector", "onServiceDisconnected: name=[%s]", name);
            // With the binder cleared, later commands queue again and each one requests a new
            // bind.
            remoteService = null;
        }
    };

    /**
     * The bound check and the enqueue happen under the same lock the drain uses, so an intent
     * cannot be added while the backlog is being copied and cleared.
     */
    private void startServiceAfterBind(Intent serviceIntent) {
        if (serviceIntent == null) {
            ABTestLog.warn("ServiceConnector", "startServiceAfterBind: null intent, return!!!");
            return;
        }
        boolean queued;
        synchronized (intentBacklog) {
            queued = !isBound();
            if (queued) {
                intentBacklog.put(serviceIntent.getAction(), serviceIntent);
            }
        }
        // Each queued intent requests a bind, and binding happens outside the lock.
        if (queued) {
            bindService2();
        } else {
            try {
                CompatServiceStarter.getInstance().startService(context, ABTestService.class, serviceIntent);
            } catch (IllegalStateException e) {
                ABTestLog.printException(e);
            } catch (SecurityException error) {
                ABTestLog.printException(error);
            }
        }
    }

    /**
     * Binds through the application context with BIND_AUTO_CREATE, which creates the service if it
     * is not running. The result of bindService is only logged and any exception is printed, so a
     * failed bind leaves the intents queued.
     */
    private void bindService2() {
        Intent intent = createBindIntent();
        if (intent == null) {
            ABTestLog.warn("ServiceConnector", "bindService: bindServiceIntent is null, return!!!");
            return;
        }
        try {
            ABTestLog.info("ServiceConnector", "bindService: isSuccess=[%s]",
                    context.getApplicationContext().bindService(
                            intent,
                            connection,
                            Context.BIND_AUTO_CREATE));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Packs the app id, both identifiers, the TrustMeta and the diversions to trigger
     * automatically as extras of the initialize action.
     */
    private Intent createInitializeIntent(
            String appId,
            String identifier,
            String rawIdentifier,
            TrustMeta trustMeta,
            ArrayList<String> divNames) {
        Intent intent = new Intent(context, ABTestService.class);
        intent.setAction("abtest.action.initialize");
        intent.putExtra("extra_app_name", appId);
        intent.putExtra("extra_identifier", identifier);
        intent.putExtra("extra_raw_identifier", rawIdentifier);
        intent.putExtra("extra_trust_meta", trustMeta);
        intent.putExtra("extra_auto_trigger_divs", divNames);
        return intent;
    }
}
