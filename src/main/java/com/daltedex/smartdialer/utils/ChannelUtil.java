/*
 * Resolves the distribution channel string, preferring the provider's code, then a cached value,
 * then a manifest meta-data key, and finally a fixed default.
 */
package com.daltedex.smartdialer.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.daltedex.smartdialer.o.g.apkinfo.ChannelCodeProvider;

public class ChannelUtil {
    private static String channel = "";

    public static String getChannel(Context context) {
        String cc = ChannelCodeProvider.getChannelCode(context);
        // A non-null provider code is cached as is and returned trimmed, overriding any earlier
        // value.
        if (cc != null) {
            channel = cc;
            return cc.trim();
        }

        if (!TextUtils.isEmpty(channel)) {
            return channel.trim();
        }

        // Any exception, such as a missing meta-data bundle, is swallowed, and the default below
        // is used.
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            channel = appInfo.metaData.getString("UMENG_CHANNEL");
        } catch(Exception e) {
        }

        if (TextUtils.isEmpty(channel)) {
            return "010001".trim();
        }

        return channel.trim();

    }
}
