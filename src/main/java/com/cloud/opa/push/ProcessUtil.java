/*
 * Finds the current process among the running app processes by matching this process's pid.
 * getProcessName returns the text "null", not a null reference, whenever the context, the manager,
 * the list or a match is missing, so callers can call string methods on it. isMainProcess is true
 * only when the matching process's name equals the package name, which is the name of the app's
 * default process.
 */
package com.cloud.opa.push;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class ProcessUtil {
    public static String getProcessName(Context context) {
        if (context == null) return "null";

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return "null";

        List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
        if (runningApps == null) return "null";


        final int pid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo it : runningApps) {
            if (it.pid == pid) return it.processName;
        }

        return "null";
    }

    public static boolean isMainProcess(Context context) {
        if (context == null) return false;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return false;
        List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
        if (runningApps == null) return false;
        String name = context.getPackageName();
        final int pid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo it : runningApps) {
            if (it.pid == pid && name.equals(it.processName)) return true;
        }
        return false;
    }
}
