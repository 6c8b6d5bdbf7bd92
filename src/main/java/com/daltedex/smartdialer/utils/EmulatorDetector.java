/*
 * Decides from android.os.Build properties whether the app runs on an emulator, then warns the
 * user with a blocking dialog and reports the finding. checkDevice runs EmulatorCheckTask on a
 * background thread, which calls checkEmulator and on a hit posts ShowWarningTask to the UI thread
 * to call showEmulatorWarning; the matched property's name and value travel along in the map.
 */
package com.daltedex.smartdialer.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Pair;

import com.daltedex.base.tplog.TPLog;
import com.daltedex.dialer.base.baseutil.thread.BackgroundExecutor;
import com.daltedex.library.analytics.EventReporter;

import java.util.HashMap;
import java.util.Map;

public class EmulatorDetector {
    public static boolean isOppoDevice() {
        if (Build.MANUFACTURER.equalsIgnoreCase("OPPO"))
            return true;

        return false;
    }

    static Pair<Boolean, Map<String, String>> checkEmulator(Context context) {
        Pair<Boolean, Map<String, String>> result = detectEmulator();
        // A positive result is passed through with its map; otherwise a new false pair with an
        // empty map is returned.
        if (result.first) {
            return result;
        }

        Map<String, String> map = new HashMap<>();
        result = new Pair<>(false, map);
        return result;
    }

    public static Pair<Boolean, Map<String, String>> detectEmulator() {
        String buildInfo = "Build.FINGERPRINT: " + Build.FINGERPRINT +
                ", Build.MODEL: " + Build.MODEL +
                ", Build.MANUFACTURER: " + Build.MANUFACTURER +
                ", Build.BRAND: " + Build.BRAND +
                ", Build.DEVICE: " + Build.DEVICE +
                ", Build.PRODUCT: " + Build.PRODUCT;
        TPLog.print("DEBUG-JQP", buildInfo);

        boolean isEmulator = false;
        Map<String, String> map = new HashMap<>();
        // Checks run in this order and the first match wins, so only one property is recorded: a
        // fingerprint starting with "generic" yields simulator_key FINGERPRINT even if the model
        // also matches.
        if (Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.toLowerCase().contains("vbox")) {
            map.put("simulator_key", "FINGERPRINT");
            map.put("simulator_value", Build.FINGERPRINT);

            isEmulator = true;
        } else if (Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")) {
            map.put("simulator_key", "MODEL");
            map.put("simulator_value", Build.MODEL);

            isEmulator = true;
        }else if (TextUtils.isEmpty(Build.SERIAL) || TextUtils.equals("null", Build.SERIAL)) {
            map.put("simulator_key", "SERIAL");
            map.put("simulator_value", Build.SERIAL);

            isEmulator = true;
        } else if (Build.MANUFACTURER.contains("Genymotion")) {
            map.put("simulator_key", "MANUFACTURER");
            map.put("simulator_value", Build.MANUFACTURER);

            isEmulator = true;
        } else if (Build.BRAND.startsWith("generic")
                && Build.DEVICE.startsWith("generic")) {
            map.put("simulator_key", "DEVICE");
            map.put("simulator_value", Build.DEVICE);

            isEmulator = true;
        } else if ("google_sdk".equals(Build.PRODUCT)) {
            map.put("simulator_key", "PRODUCT");
            map.put("simulator_value", Build.PRODUCT);

            isEmulator = true;
        }

        Pair result = new Pair<>(isEmulator, map);
        return result;
    }

    static void showEmulatorWarning(Activity activity, EmulatorCallback ec, Map<String, String> eventMap) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Warning");
        builder.setMessage("Unable to run on your device. Please use a normal mobile device to run. Thank you for your support.");
        // Back and outside taps cannot close the dialog; the callback runs only when OK is
        // pressed, and only if it is non-null.
        builder.setCancelable(false);
        builder.setPositiveButton("OK", (dialog, which) -> {
            if (ec != null) {
                ec.onConfirmed();
            }
        });
        builder.show();

        {
            // The event is reported right after show returns, without waiting for the user, and
            // merges the detection key and value into it.
            Map<String, Object> newEventMap = new HashMap<>();
            newEventMap.put("event", "invalid_emulator");
            newEventMap.putAll(eventMap);
            EventReporter.INSTANCE.reportPath("path_tech", newEventMap);
        }
    }

    public static void checkDevice(Activity activity, EmulatorCallback ec) {
        // Returns at once; the callback is reached only if an emulator is found and the user
        // presses OK.
        BackgroundExecutor.execute(new EmulatorCheckTask(activity, ec), BackgroundExecutor.ThreadType.CALCULATION);
    }

    public interface EmulatorCallback {
        void onConfirmed();
    }
}
