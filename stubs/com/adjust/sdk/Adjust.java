// Stand-in for the Adjust SDK v4 (com.adjust.sdk), which Maven Central does not serve at the
// versions tried. Attribution comes from the Adjust servers, which this build never reaches, so
// no attribution ever arrives.
package com.adjust.sdk;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the configuration, the session callback parameters and whether the app is in the
 * foreground. Nothing is sent anywhere, so the attribution listener is never called.
 */
public final class Adjust {
    private static final String TAG = "Adjust";
    private static AdjustConfig config;
    private static final Map<String, String> sessionCallbackParameters = new LinkedHashMap<>();
    private static boolean resumed;

    private Adjust() {
    }

    public static synchronized void onCreate(AdjustConfig adjustConfig) {
        if (config != null) {
            Log.w(TAG, "Adjust already initialized");
            return;
        }
        if (adjustConfig == null || !adjustConfig.isValid()) {
            Log.e(TAG, "AdjustConfig not initialized correctly");
            return;
        }
        config = adjustConfig;
        if (adjustConfig.logLevel.compareTo(LogLevel.INFO) <= 0) {
            Log.i(TAG, "Adjust started (" + adjustConfig.environment + "), no attribution service in this build");
        }
    }

    public static synchronized void addSessionCallbackParameter(String key, String value) {
        if (key == null || key.isEmpty() || value == null || value.isEmpty()) {
            Log.e(TAG, "Session callback parameter key and value must be set");
            return;
        }
        sessionCallbackParameters.put(key, value);
    }

    public static synchronized void onResume() {
        resumed = true;
    }

    public static synchronized void onPause() {
        resumed = false;
    }
}
