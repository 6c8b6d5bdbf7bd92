/*
 * Wraps two ways of reading a channel string from an APK file, each returning null when nothing is
 * found.
 */
package com.daltedex.smartdialer.o.g.channelcode;

import com.daltedex.smartdialer.utils.channelcodefast.common.V1SchemeUtil;

import java.io.File;

public class ChannelCodeReader {
    public static String readChannelScheme(File apkFile) {
        try {
            return V1SchemeUtil.readChannel(apkFile);
        } catch (Exception e) {
        }
        // Any exception from V1SchemeUtil is swallowed and reported as null.
        return null;
    }

    public static String readChannelCodeV2(File apkFile) {
        // Passes a fixed numeric id to ApkSigningBlockReader.
        return ApkSigningBlockReader.readString(apkFile, -2012129793);
    }
}
