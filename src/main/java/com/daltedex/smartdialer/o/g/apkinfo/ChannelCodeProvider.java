/*
 * Finds and caches the app's channel code by locating the installed APK file and handing it to
 * ChannelCodeReader. The signing-block reader is tried first; the V1 scheme reader is the
 * fallback.
 */
package com.daltedex.smartdialer.o.g.apkinfo;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.daltedex.smartdialer.o.g.channelcode.ChannelCodeReader;

import java.io.File;

public class ChannelCodeProvider {
    /**
     * Process-wide cache of the result. It stays null when both readers fail, so the next call
     * retries the whole lookup.
     */
    private static String channelCode = null;


    /**
     * Returns the APK path from ApplicationInfo.sourceDir. Returns null when there is no
     * ApplicationInfo or when any Throwable is caught and printed.
     */
    private static String readApkSourcePath(Context context) {
        String apk = null;
        try {
            ApplicationInfo appInfo = context
                    .getApplicationInfo();
            if (appInfo == null)
                return null;
            apk = appInfo.sourceDir;

        } catch (Throwable t) {
            t.printStackTrace();
        }
        return apk;
    }

    public static String getChannelCode(Context context) {
        if (channelCode == null) {
            final String source = readApkSourcePath(context);
            channelCode = ChannelCodeReader.readChannelCodeV2(new File(source));
            // Reached only when the signing-block lookup returned null.
            if (channelCode == null) {
                channelCode = ChannelCodeReader.readChannelScheme(new File(source));
            }
        }

        return channelCode;
    }


}
