/*
 * Subclasses supply the process list through createDproConfig, which onCreate calls once per
 * process and keeps for getDproConfig. Keep-alive starts only in the process named like the
 * package, so secondary processes start nothing again. Each entry's class is loaded by name and
 * either scheduled as a periodic job (a JobService on API 24+) or started as a service. An entry
 * that fails is logged and skipped.
 */
package com.jaltetro.common.dpro.sun;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.daltedex.tark.preferences.MmkvInitializer;
import com.jaltetro.common.dpro.basic.CommonJobService;

/**
 * Base Application of the app's keep-alive scheme. MMKV is ready before any subclass reads its
 * preferences (attachBaseContext). In the main process onCreate starts the service of every
 * keep-alive process of createDproConfig(); a JobService entry is scheduled with JobScheduler
 * instead.
 */
public abstract class DproApplication extends Application {

    private static final String TAG = "DproApplication";

    private DproConfig dproConfig;

    public abstract DproConfig createDproConfig();

    @Override
    protected void attachBaseContext(Context base) {
        // A null base skips MMKV setup but still reaches super.
        if (base != null) {
            MmkvInitializer.initialize(base);
        }
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        dproConfig = createDproConfig();
        // A null config turns keep-alive off in every process.
        if (dproConfig != null && TextUtils.equals(getPackageName(), currentProcessName())) {
            startKeepAlive(dproConfig);
        }
    }

    public DproConfig getDproConfig() {
        return dproConfig;
    }

    private void startKeepAlive(DproConfig config) {
        for (DproConfig.ProcessConfig process : config.getProcesses()) {
            // Entries without a service name are skipped; a class that is neither a JobService nor
            // a Service is ignored without a log.
            if (TextUtils.isEmpty(process.serviceName)) {
                continue;
            }
            try {
                Class<?> cls = Class.forName(process.serviceName);
                // Below API 24 a JobService still matches Service, because it extends it, and is
                // started directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && JobService.class.isAssignableFrom(cls)) {
                    CommonJobService.schedule(this, cls);
                } else if (Service.class.isAssignableFrom(cls)) {
                    startService(new Intent(this, cls));
                }
            } catch (Exception e) {
                // A background start may be refused (API 26+); the other processes still start.
                Log.w(TAG, "keep-alive start failed: " + process.serviceName, e);
            }
        }
    }

    private String currentProcessName() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null && am.getRunningAppProcesses() != null) {
            int pid = Process.myPid();
            for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        // When the pid is not found, this process counts as the main one, so keep-alive starts.
        return getPackageName();
    }
}
