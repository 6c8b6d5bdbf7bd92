/*
 * Finds the current process name and reduces it to a short label. getProcessName never returns
 * Java null: every failure gives the string "null", which Tracer and PreferenceStore test for.
 */
package com.valtarel.tracker.tracer.util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.List;

public class ProcessNames 
{
	@NonNull
	public static String getProcessName(Context context)
	{
		if (context == null) {
            return "null";
        } else {
            // From API 28 the name comes straight from Application.getProcessName. An empty result
            // falls through to the running-process list.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                String processName = Application.getProcessName();
                if (!TextUtils.isEmpty(processName)) {
                    return processName;
                }
            }
            
            ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager == null) {
                return "null";
            } else {
                List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
                if (processes == null) {
                    return "null";
                } else {
                    // The list is matched by this process's pid. No match, a missing service or a
                    // null list all give "null".
                    int pid = android.os.Process.myPid();
                    for (ActivityManager.RunningAppProcessInfo process : processes) {
                        if (process.pid == pid) {
                            return String.valueOf(process.processName);
                        }
                    }
                    return "null";
                }
            }
        }
	}
	
	static String resolveProcessName(String processName, String packageName) {
        if (processName.contains(":")) {
            // 58 is the char code of ':', so "com.app:push" yields "push". Without a colon, a name
            // equal to the package yields "main", and any other name is returned unchanged.
            // processName must not be null.
            return processName.substring(processName.indexOf(58) + 1);
        } else {
            return processName.equals(packageName) ? "main" : processName;
        }
    }

}
