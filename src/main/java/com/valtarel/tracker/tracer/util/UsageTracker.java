/*
 * Logs a usage event and, once Tracer is initialised, forwards it to the delegate under the event
 * name "usage_ubt" with common parameters added.
 */
package com.valtarel.tracker.tracer.util;

import com.valtarel.tracker.tracer.Tracer;

import java.util.HashMap;
import java.util.Map;

/**
 * log event
 */
public class UsageTracker 
{
    public static void logUsage(String key, Map<String, String> argsList) {
        logUsageWithTag(key, argsList, "");
    }

    public static void logUsageWithTag(String id, Map<String, String> argsList, String tag) {
        // Logged on every call, even before Tracer is initialised.
        Logger.error("Tracer_" + tag, id + " " + argsList);
        if (Tracer.isInitialized()) {
            Tracer.getListener().recordUsage("usage_ubt", id, appendCommonParams(argsList));
        }
    }

    private static Map<String, String> appendCommonParams(Map<String, String> args) {
        if (args == null) {
            return null;
        }

        // Copying leaves the caller's map untouched. data_version and process overwrite caller
        // keys of the same name, and a null map is forwarded as null.
        Map<String, String> params = new HashMap<>(args);
        params.put("data_version", SdkVersion.VERSION);
        params.put("process", Tracer.getProcessName());
        return params;
    }
}
