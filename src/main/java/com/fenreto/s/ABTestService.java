/*
 * Hosts an experiment processor inside a service. Start intents carry actions that initialize the
 * processor, update its token, trigger diversions or run config updates. A binder lets other
 * processes register callbacks and request diversions. onCreate builds the processor and the
 * listener list, which both paths rely on. The initialize action copies its parameters into static
 * fields and settings so that later actions can re-initialize the processor through
 * ensureProcessor. When the processor reports changed experiments, each non-null callback in the
 * list is told.
 */
package com.fenreto.s;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.cloud.sdk.abtest.ABTestLog;
import com.cloud.sdk.abtest.ABTestProcessor;
import com.cloud.sdk.abtest.ABTestSettings;
import com.cloud.sdk.abtest.ClientCallback;
import com.cloud.sdk.abtest.ConfigUpdateScheduler;
import com.cloud.sdk.abtest.RemoteService;
import com.compat.service.v2.CompatServiceV2;
import com.fenreto.p.TrustMeta;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ABTestService extends CompatServiceV2 {

    /**
     * Static copies of the initialize intent's extras, read by ensureProcessor; while identifier
     * or appName is still empty, ensureProcessor fails.
     */
    private static String identifier = "";

    private static String rawIdentifier = "";

    private static String appName = "";

    private static TrustMeta trustMeta;

    private static ArrayList<String> autoTriggerDiversions;

    private ABTestProcessor processor;

    private CopyOnWriteArrayList<ClientCallback> listeners;

    private final RemoteService.Stub binder = new RemoteService.Stub() {
        @Override
        public void registerCallback(ClientCallback callback) throws RemoteException {
            if (callback != null && listeners.contains(callback)) {
                listeners.remove(callback);
            }
        }

        @Override
        public void unregisterCallback(ClientCallback callback) throws RemoteException {
            if (callback != null && !listeners.contains(callback)) {
                listeners.add(callback);
            }
        }

        // Forwards to triggerDiversions with the caller's needSync and false as the last argument,
        // as the trigger_diversion action does; a null list is ignored.
        @Override
        public void refreshExps(List<String> identifiers, boolean needSync) {
            if (identifiers == null) {
                return;
            }
            processor.triggerDiversions((ArrayList<String>) identifiers, needSync, false);
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ABTestLog.debug("ABTestService", "onCreate");
        Context context = getApplicationContext();
        ABTestSettings.getInstance().initialize(context);
        processor = new ABTestProcessor(context, new ProcessorListener());
        // Created here, after the processor; the binder methods and ProcessorListener read this
        // list, so they depend on onCreate having run.
        listeners = new CopyOnWriteArrayList<>();
    }

    @Override
    public void onGetIntent(Intent intent) {
        ABTestLog.debug("ABTestService", "onGetIntent");
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        ABTestLog.debug("ABTestService",
                "handleIntent: action=[%s]", action);
        if (TextUtils.equals(action, "abtest.action.initialize")) {
            // Initialization happens once per processor; repeated initialize intents are ignored
            // while it reports initialized.
            if (processor.isInitialized()) {
                ABTestLog.debug("ABTestService", "mABTestProcessor is initialized, return!!!");
                return;
            }
            final String appName = intent.getStringExtra("extra_app_name");
            final String identifier = intent.getStringExtra("extra_identifier");
            final String rawIdentifier = intent.getStringExtra("extra_raw_identifier");
            final TrustMeta trustMeta = intent.getParcelableExtra("extra_trust_meta");
            final ArrayList<String> autoTriggerDiversions =
                    intent.getStringArrayListExtra("extra_auto_trigger_divs");
            final ABTestSettings settings = ABTestSettings.getInstance();
            // Identifiers are written to settings as well as to the static fields below.
            settings.setStringSetting("identifier_md5", identifier);
            settings.setStringSetting("identifier_raw", rawIdentifier);
            ABTestService.appName = appName;
            ABTestService.identifier = identifier;
            ABTestService.rawIdentifier = rawIdentifier;
            ABTestService.trustMeta = trustMeta;
            processor.initialize(appName, identifier, rawIdentifier, trustMeta, autoTriggerDiversions);
            // Periodic config updates are scheduled only after the processor has been initialized.
            ConfigUpdateScheduler.scheduleConfigUpdate(getApplicationContext());
        } else if (TextUtils.equals(action, "abtest.action.token_update")) {
            // The remaining actions need an initialized processor; ensureProcessor may initialize
            // it from the static fields.
            if (!ensureProcessor()) {
                ABTestLog.warn("ABTestService", "ensureProcessor failed, return!!!");
                return;
            }
            final String token = intent.getStringExtra("extra_token");
            final String prefix = intent.getStringExtra("extra_server_address");
            processor.updateToken(token, prefix);
        } else if (TextUtils.equals(action, "abtest.action.trigger_diversion")) {
            if (!ensureProcessor()) {
                ABTestLog.warn("ABTestService", "ensureProcessor failed, return!!!");
                return;
            }
            final ArrayList<String> identifiers =
                    intent.getStringArrayListExtra("extra_diversions");
            // A missing list ends the action; needSync defaults to false when the extra is absent.
            if (identifiers == null) {
                return;
            }
            final boolean needSync = intent.getBooleanExtra("extra_need_sync", false);
            processor.triggerDiversions(identifiers, needSync, false);
        } else if (TextUtils.equals(action, "abtest.action.update_config_periodically")) {
            if (!ensureProcessor()) {
                ABTestLog.warn("ABTestService", "ensureProcessor failed, return!!!");
                return;
            }
            processor.scheduleUpdate();
        } else if (TextUtils.equals(action, "abtest.action.update_config_after_postpone")) {
            if (!ensureProcessor()) {
                ABTestLog.warn("ABTestService", "ensureProcessor failed, return!!!");
                return;
            }
            processor.triggerUpdate();
        }
    }

    /**
     * Returns true when the processor is already initialized or can be initialized again from the
     * statics. Returns false when identifier or app name is empty, e.g. when no initialize intent
     * has been handled in this process.
     */
    private boolean ensureProcessor() {
        if (!processor.isInitialized()) {
            if (TextUtils.isEmpty(identifier) || TextUtils.isEmpty(appName)) {
                ABTestLog.warn("ABTestService", "ensureProcessor: invalid params, return!!!");
                return false;
            }
            processor.initialize(appName, identifier, rawIdentifier, trustMeta, autoTriggerDiversions);
        }
        return true;
    }

    /**
     * Passes the processor's experiment-change events on to the remote callbacks in listeners.
     */
    private class ProcessorListener implements ABTestProcessor.ExperimentChangeListener {

        @Override
        public void onExperimentsChanged() {
            // Iterating a CopyOnWriteArrayList walks a snapshot, so callbacks added or removed
            // meanwhile do not break the loop; a RemoteException from one callback is logged and
            // the others are still notified.
            for (ClientCallback listener : listeners) {
                if (listener == null) {
                    continue;
                }
                try {
                    listener.notifyChanged();
                } catch (RemoteException e) {
                    ABTestLog.printException(e);
                }
            }
        }
    }
}
