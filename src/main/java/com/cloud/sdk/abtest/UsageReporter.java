/*
 * Sends SDK telemetry through UsageRecorder. The recording methods with bodies build a map with
 * the process id, a fixed SDK version string and the time since init, add their own fields, and
 * pass it to recordDataPoint. recordDataPoint files it under usage_abtest at /CLOUD/ABTEST/ plus
 * an event name. The static state is process-wide and set by init.
 */
package com.cloud.sdk.abtest;

import android.text.TextUtils;

import com.cloud.us.core.UsageRecorder;

import java.util.HashMap;

class UsageReporter {
    /**
     * Set true by ABTestProcessor after a prefetch with HTTP 200 and result code 2000; reported as
     * 1 or 0.
     */
    static boolean prefetchSuccess = false;

    private static boolean initialized = false;

    private static int processId = -1;
    private static long startTime = -1;

    /**
     * Only the first call records the pid and start time; ABTestClient.initialize and the
     * ABTestProcessor constructor both call it, so uptime counts from whichever runs first.
     */
    static void init() {
        if (initialized) {
            return;
        }

        processId = android.os.Process.myPid();
        startTime = System.currentTimeMillis();

        initialized = true;
    }

    private static HashMap<String, Object> buildBaseParams() {
        HashMap<String, Object> values = new HashMap<>();

        values.put("process_id", processId);
        values.put("sdk_version", "2.4.0");
        // uptime is milliseconds since init; for example, init at 10000 and a report at 25000
        // gives 15000.
        values.put("uptime", System.currentTimeMillis() - startTime);

        return values;
    }

    static void recordSqliteException(String procedureName, String reason) {
        HashMap<String, Object> values = buildBaseParams();

        values.put("procedure_name", procedureName);
        values.put("reason", reason);

        recordDataPoint("ABTEST_SQLITE_EXCEPTION", values);
    }

    static void recordConfigUpdate(String status, long actualUpdatePostponeTime, long settingPostponeTime, long lastUpdateInterval) {
        HashMap<String, Object> values = buildBaseParams();

        values.put("status", status);
        values.put("postpone_actual_interval", actualUpdatePostponeTime);
        values.put("postpone_settings", settingPostponeTime);
        values.put("last_update_interval", lastUpdateInterval);

        recordDataPoint("ABTEST_CONFIG_UPDATE", values);
    }

    static void recordPrefetchInfo(String rawIdentifier, String md5Identifier) {
    }

    static void recordPrefetchTokenDiff(long prefetchTimestamp) {
        HashMap<String, Object> values = buildBaseParams();

        // A missing token timestamp reads as 0, so prefetch_difftime then equals
        // prefetchTimestamp. Example: token at 1000 and prefetch at 1500 give 500.
        long localTokenTimestamp = ABTestSettings.getInstance().getLongSetting("token_timestamp", (long) 0);

        values.put("token_timestamp", localTokenTimestamp);
        values.put("prefetch_timestamp", prefetchTimestamp);
        values.put("prefetch_difftime", prefetchTimestamp - localTokenTimestamp);

        recordDataPoint("prefetch_token_difftime", values);
    }

    static void recordExperimentDiversion(String diversion, boolean triggered) {
    }

    static void recordPrefetchResult(BaseResult baseResult) {
    }

    static void recordParamFirstGet(String paramName, String expName, String paramValue, String paramValueType) {
        HashMap<String, Object> values = buildBaseParams();

        // Null or empty experiment names are stored as an empty string.
        if (TextUtils.isEmpty(expName)) {
            expName = "";
        }

        values.put("exp_name", expName);
        values.put("param_name", paramName);
        values.put("param_value", paramValue);
        values.put("param_source", paramValueType);
        values.put("is_prefetch_success", prefetchSuccess ? 1 : 0);
        // local_exp_suites_from reads 0 when the setting is absent or ABTestSettings is not
        // initialized.
        values.put("local_exp_suite_from",
                ABTestSettings.getInstance().getIntSetting("local_exp_suites_from", 0));

        recordDataPoint("PARAM_FIRST_GET_NORMAL", values);
    }

    static void recordParamSource(String paramName, String expName, String localDiversionName, String source, boolean specifyDiversion) {
    }

    static void recordFirstTrigger(String diversion) {
        HashMap<String, Object> values = buildBaseParams();

        values.put("div", diversion);
        values.put("is_prefetch_success", prefetchSuccess ? 1 : 0);
        values.put("local_exp_suite_from",
                ABTestSettings.getInstance().getIntSetting("local_exp_suites_from", 0));

        recordDataPoint("FIRST_TRIGGER", values);
    }

    static void recordParamValue(String paramName, String expName, String source) {
    }

    private static void recordDataPoint(String path, HashMap<String, Object> values) {
        // Callers here always pass a non-empty map, since the base params add three entries; the
        // guard matters only for an empty path.
        if (TextUtils.isEmpty(path) || values == null || values.size() == 0) {
            return;
        }

        ABTestLog.info("RecordUtils", "recordDataPoint: path=[%s], values=[%s]", path, values.toString());

        // Recorder failures are logged and not rethrown, so they do not propagate into the SDK
        // call that produced the event.
        try {
            UsageRecorder.record("usage_abtest", "/CLOUD/ABTEST/" + path, values);
        } catch (Exception exception) {
            ABTestLog.printException(exception);
        }
    }
}
