package com.cloud.sdk.util;

import android.content.Context;

/** The host app's package facts. */
public final class AppInfoUtils {
    private AppInfoUtils() {
    }

    /** versionName of the app, or "" when it cannot be read. */
    public static String getAppVersion(Context context) {
        try {
            String v = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return v == null ? "" : v;
        } catch (Exception e) {
            return "";
        }
    }
}
