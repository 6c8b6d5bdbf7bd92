package com.cloud.basic.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.cloud.basic.Cloud;

/** Network state of the device, read from the process context held by Cloud. */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    private static NetworkInfo activeInfo() {
        try {
            ConnectivityManager cm = (ConnectivityManager) Cloud.getContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm == null ? null : cm.getActiveNetworkInfo();
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isConnected() {
        NetworkInfo info = activeInfo();
        return info != null && info.isConnected();
    }

    /** "wifi", "mobile", another type's name in lower case, or "none". */
    public static String getNetworkTypeName() {
        NetworkInfo info = activeInfo();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) return "wifi";
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) return "mobile";
        String name = info.getTypeName();
        return name == null ? "unknown" : name.toLowerCase();
    }

    /** MCC+MNC of the SIM operator, or "" when there is none. */
    public static String getOperatorCode() {
        try {
            TelephonyManager tm = (TelephonyManager) Cloud.getContext()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            String op = tm == null ? null : tm.getSimOperator();
            return op == null ? "" : op;
        } catch (Exception e) {
            return "";
        }
    }
}
