/*
 * Static entry point for the diagnose module. init installs the host, a single-thread executor for
 * file work and a main-looper handler; version reads and writes fail through onError until init
 * has run. checkVersion reads the stored version through VersionFileStore, splits it into app and
 * js parts and records them into the caller's map, on the main thread when a handler exists.
 * reportException flattens an exception and the current stack into a string map and hands it to
 * the host's record.
 */
package com.daltedex.diagnose.upgrade;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DiagnoseReporter {

    static DiagnoseHost host = new DefaultDiagnoseHost();
    private static String versionKey = "path_diagnose_version";
    private static String exceptionKey = "catch_exception";
    static ExecutorService executor;
    static Handler mainHandler;

    public static void init(@NonNull DiagnoseHost diagnoseHost) {
        host = diagnoseHost;
        // One worker runs the version file reads and writes one at a time, in the order they are
        // submitted.
        executor = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public static void checkVersion(final Map<String, Object> map) {
        VersionFileStore.readVersion(new BaseDiagnoseCallback() {
            @Override
            public void onResult(final String result) {
                DiagnoseLog.log("Diagnose", "onResult: " + result);
                // Before init mainHandler is null, so the version is recorded on whichever thread
                // delivered it.
                if (Looper.myLooper() == Looper.getMainLooper() || mainHandler == null) {
                    recordVersion(map, result);
                } else {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            recordVersion(map, result);
                        }
                    });
                }
            }
        });
    }

    /**
     *
     * @param app diagnose app version
     * @param js diagnose js version
     */
    public static void saveVersion(final String app, final String js) {
        VersionFileStore.writeVersion(app, js);
    }

    public static void reportException(@NonNull Exception exception, @NonNull String additional) {
        Map<String, Object> exceptionMap = new HashMap<>();
        exceptionMap.put("message", exception.toString());
        int index = 0;
        for (StackTraceElement element: exception.getStackTrace()) {
            // Only the first 10 frames are kept, under keys ste_0 to ste_9.
            if (index >= 10) {
                break;
            }
            String key = "ste_" + index;
            exceptionMap.put(key, element.toString());
            index ++;
        }

        index = 0;
        // Also captures the reporting thread's own stack under cur_ste_ keys; after a handler post
        // this is the main thread, not the thread that failed.
        for (StackTraceElement element: Thread.currentThread().getStackTrace()) {
            if (index >= 10) {
                break;
            }
            String key = "cur_ste_" + index;
            exceptionMap.put(key, element.toString());
            index ++;
        }
        exceptionMap.put("cause", String.valueOf(exception.getCause()));
        String processName = host.getProcessName();
        exceptionMap.put("process", processName);

        exceptionMap.put("additional", additional);
        DiagnoseLog.log("Diagnose", "onException: " + exceptionMap);
        host.record(exceptionKey, exceptionMap);
    }

    private static void recordVersion(Map<String, Object> base, String version) {
        // Example: "3_7" sets diag_app_version 3 and diag_js_version 7; "3" sets only the app key.
        // The caller's map is changed in place.
        String[] split = version.split("_");
        String app = "";
        String js = "";
        if (split.length >= 1) {
            app = split[0];
            base.put("diag_app_version", app);
        }
        if (split.length >= 2) {
            js = split[1];
            base.put("diag_js_version", js);
        }
        DiagnoseLog.log("Diagnose", "onRecord: " + base);
        host.record(versionKey, base);
    }
}
