package com.daltedex.library.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.DisplayMetrics;

/** Client hints a web view may send with a page request (DPR, Viewport-Width, Save-Data). */
public final class DeviceUtils {
    private DeviceUtils() {
    }

    public static float getDevicePixelRatio(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /** The screen width in CSS pixels (device pixels / density). */
    public static int getViewportWidth(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return Math.round(dm.widthPixels / dm.density);
    }

    /** "on" when the user restricts background data on a metered network, else "off". */
    public static String getSaveData(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null && cm.isActiveNetworkMetered()
                && cm.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED) {
            return "on";
        }
        return "off";
    }
}
