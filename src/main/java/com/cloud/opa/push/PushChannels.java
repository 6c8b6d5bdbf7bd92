/*
 * Decides whether the HMS and Mi push libraries can be used, and builds the server URL from the
 * recorder settings. Each availability check returns false when the recorder is not real or its
 * config flag is the text false, with case ignored. Otherwise it caches its first result in a
 * static Boolean so later calls skip the probe.
 */
package com.cloud.opa.push;

import com.cloud.basic.log.SdkLog;
import com.cloud.push.OpaManager;
import com.fenreto.opa.huawei.agent.common.ApiClientMgr;
import com.xiaomi.mipush.sdk.MiPushClient;

/**
 * Channel (HMS, Mi) available check
 */
public class PushChannels {
    private static Boolean hmsAvailable = null;
    private static Boolean miPushAvailable = null;

    public static String getServerUrl() {
        String url = OpaManager.getRecorder().getServerUrl();
        return url.startsWith("http") ? url : ("test".equalsIgnoreCase(OpaManager.getRecorder().getEnvironment()) ? "http://" : "https://") + url;
    }

    public static String getSdkVersion() {
        return "6.1.4";
    }

    public static boolean isHmsAvailable() {
        if (!OpaManager.isRecorderReal()) return false;

        // Can disable by using config flag
        if (String.valueOf(false).equalsIgnoreCase(OpaManager.getRecorder().getOrDefault("opa_enable_hms", String.valueOf(true))))
            return false;

        if (hmsAvailable != null)
            return hmsAvailable;

        // Reading ApiClientMgr.INST loads that class. An Error caches false; an Exception returns
        // false without caching, so the probe runs again next time.
        try {
            SdkLog.error("OPA", String.valueOf(20603301));
            SdkLog.error("OPA", String.valueOf(ApiClientMgr.INST));
            return (hmsAvailable = true);
        } catch (Exception e) {
        } catch (Error e) {
            SdkLog.warn("OPA", e.toString());
            hmsAvailable = false;
        }

        return false;
    }

    public static boolean isMiPushAvailable() {
        if (!OpaManager.isRecorderReal()) return false;

        // Can disable by using config flag
        if (String.valueOf(false).equalsIgnoreCase(OpaManager.getRecorder().getOrDefault("opa_enable_mipush", String.valueOf(true))))
            return false;

        if (miPushAvailable != null)
            return miPushAvailable;

        // Called only as a probe. An Exception from the call means the client loaded and is
        // treated as available, which is cached. A normal return is also taken as available. An
        // Error caches it as unavailable.
        try {
            MiPushClient.registerPush(null, null, null);
        } catch (Exception e) {
            return (miPushAvailable = true);
        } catch (Error e) {
            SdkLog.warn("OPA", e.toString());
            miPushAvailable = false;
            return false;
        }

        return true;
    }
}
