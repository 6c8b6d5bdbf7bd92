/*
 * Static helpers that report whether the device lock screen is secured and whether a process name
 * is a main or child process. When the class loads, its static block builds an AspectJ join-point
 * descriptor.
 */
package com.gardavio.metis.util;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;

import org.aspectj.runtime.reflect.Factory;

public class MetisUtil {

    private static void initJoinPoints(){
        // Describes a call to Context.registerReceiver(BroadcastReceiver, IntentFilter) that
        // returns an Intent.
        Factory factory = new Factory("MetisUtil.java", MetisUtil.class);
        factory.makeSJP("method-call", factory.makeMethodSig("401", "registerReceiver", "android.content.Context", "android.content.BroadcastReceiver:android.content.IntentFilter", "arg0:arg1", "", "android.content.Intent"), 75);
    }

    static {
        initJoinPoints();
    }

    public static boolean isDeviceSecure(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // Below API 16, or with no KeyguardManager available, reports not secure.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || keyguardManager == null) {
            return false;
        }
        return keyguardManager.isKeyguardSecure();
    }

    /**
     * A name containing ':' such as "app:push" gives "child", any other non-null name gives
     * "main", and null gives null.
     */
    public static String getProcessType(String processName) {
        if (processName != null) {
            if (processName.contains(":")) {
                return "child";
            }
            return "main";
        }
        return null;
    }
}
