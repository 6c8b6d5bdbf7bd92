/*
 * Public entry point of the A/B test SDK, kept as a lazily created process-wide singleton.
 * initialize sets up settings, usage reporting, the experiment data provider, the diversion
 * manager and the service connector in that order, and only then marks the client ready. Before
 * that, queries return defaults and the other calls are logged and dropped. A triggered diversion
 * list goes first to the local diversion manager and then to the service connector, which is told
 * whether local changes need a sync.
 */
package com.cloud.sdk.abtest;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.cloud.us.core.UsageRecorder;
import com.fenreto.p.TrustMeta;

import java.util.ArrayList;
import java.util.HashSet;

public class ABTestClient {
    /**
     * Static so setDebug works before initialization; ABTestLog.printException reads it to decide
     * whether to print stack traces.
     */
    static boolean debugEnabled = false;
    private boolean initialized = false;

    private ClientDataProvider experiments;
    private DiversionManager diversions;
    private ServiceConnector processor;

    private ABTestClient() {
        initialized = false;

        experiments = new ClientDataProvider();
        diversions = new DiversionManager();
        processor = new ServiceConnector(this);
    }

    public static ABTestClient getInstance() {
        return ABTestClientProxy.abTestClient;
    }

    /**
     * Overrides the level ABTestLog took from the debug.ez.log property: true shows everything
     * from VERBOSE up, false keeps only errors.
     */
    public static void setDebug(boolean debug) {
        debugEnabled = debug;
        ABTestLog.setLogLevel(debug ? Log.VERBOSE : Log.ERROR);
    }

    private boolean isInitialized() {
        return initialized;
    }

    public void triggerTokenUpdate(String token, String serverAddress) {
        if (!isInitialized()) {
            ABTestLog.warn("ABTestClient", "triggerTokenUpdate: ABTestClient has not been initialized!!!");
            return;
        }

        if (TextUtils.isEmpty(serverAddress)) {
            ABTestLog.warn("ABTestClient", "triggerTokenUpdate: serverAddress is empty");
            return;
        }

        ABTestLog.info("ABTestClient", "triggerTokenUpdate: token=[%s], serverAddress=[%s]", token, serverAddress);

        processor.updateToken(token, serverAddress);
    }

    /**
     * A repeated call, or one with an empty identifier, touches no component. If a step throws
     * before the flag is set, the client stays uninitialized and a later call reruns every step.
     */
    public void initialize(Context context, String app, String identifier, TrustMeta meta, ArrayList<String> autoTriggerOnline) {
        if (isInitialized()) {
            ABTestLog.warn("ABTestClient", "initialize: ABTestClient has been initialized!!!");
            return;
        }

        if (TextUtils.isEmpty(identifier)) {
            ABTestLog.warn("ABTestClient", "initialize: identifier is empty, return!!!");
            return;
        }

        String md5Identifier = CommonUtils.md5(identifier);
        ABTestLog.info("ABTestClient", "initialize: rawIdentifier=[%s], md5Identifier=[%s], asapTriggerDivs=[%s]",
                identifier, md5Identifier, autoTriggerOnline);

        // ABTestSettings returns defaults and drops writes until it has a context, so it is set up
        // before the other components.
        ABTestSettings.getInstance().initialize(context);

        UsageReporter.init();

        experiments.init(context);

        // The diversion manager gets the hashed identifier and the names the data provider reports
        // as needing sync, so the provider must be loaded first.
        diversions.init(context, app, md5Identifier, experiments.getNeedSyncExpNames());

        processor.initialize(context, app, md5Identifier, identifier, meta, autoTriggerOnline);

        initialized = true;

        UsageReporter.recordPrefetchInfo(identifier, md5Identifier);
    }

    /**
     * Reloads experiment data and reports the current names as active experiments; a failure in
     * the recorder is logged and swallowed, so the reload still takes effect.
     */
    void onConfigUpdated() {
        ABTestLog.info("ABTestClient", "onConfigUpdated: begin");

        experiments.reloadData();

        ArrayList<String> currentExpNames = experiments.getExpNames();
        try {
            UsageRecorder.setActiveExperiments(currentExpNames);

        } catch (Exception exception) {
            ABTestLog.printException(exception);
        }

        ABTestLog.info("ABTestClient", "onConfigUpdated: end, currentExpNames=[%s]", currentExpNames.toString());
    }

    /**
     * The parameter shadows the field of the same name; this.diversions is the local
     * DiversionManager.
     */
    public void triggerDiversion(ArrayList<String> diversions) {
        if (!isInitialized()) {
            ABTestLog.warn("ABTestClient", "triggerTokenUpdate: ABTestClient has not been initialized!!!");
            return;
        }

        if (diversions == null) {
            ABTestLog.warn("ABTestClient", "triggerTokenUpdate: diversions is null, return!!!");
            return;
        }

        ABTestLog.info("ABTestClient", "triggerDiversion: diversions=[%s]", diversions.toString());
        HashSet<String> localDivertExpNames = this.diversions.triggerDiversion(diversions);

        // A non-empty set means local diversion changed experiments, so the provider is reloaded
        // first and the connector is then told to sync.
        if (!localDivertExpNames.isEmpty()) {
            ABTestLog.info("ABTestClient", "triggerDiversion: localDivertExpNames=[%s]", localDivertExpNames.toString());
            this.onConfigUpdated();
        }
        boolean needSync = !localDivertExpNames.isEmpty();
        processor.triggerDiversions(diversions, needSync);
    }

    public boolean isExperimentHit(String experiment) {
        if (!isInitialized()) {
            ABTestLog.warn("ABTestClient", "triggerTokenUpdate: ABTestClient has not been initialized!!!");
            return false;
        }

        boolean result = this.experiments.containsExp(experiment);

        return result;
    }

    public String getParamValue(String param, String defaultValue) {
        if (!isInitialized()) {
            ABTestLog.warn("ABTestClient", "triggerTokenUpdate: ABTestClient has not been initialized!!!");
            UsageReporter.recordParamValue(param, defaultValue, "param_value_default");
            return defaultValue;
        }

        return this.experiments.getParamValue(param, defaultValue);
    }

    public String getExperimentMark() {
        if (!isInitialized()) {
            ABTestLog.warn("ABTestClient", "getExperimentMark: ABTestClient has not been initialized!!!");
            return "";
        }

        return this.experiments.getExpMark();
    }

    private static class ABTestClientProxy {
        private static ABTestClient abTestClient = new ABTestClient();
    }
}
