package com.cloud.opa.config;

import com.fenreto.p.TrustMeta;

import java.util.Map;

/**
 * Host-supplied identity, server and trust settings read by the push code, plus an event-tracking
 * hook.
 */
public interface AppEnvironment {
    String getOrDefault(String key, String defaultValue);

    String getSessionId();

    String getDeviceId();

    void track(String name, String stage, Map<String, Object> data);

    String getUserId();

    String getServerUrl();

    String getDeviceToken();

    TrustMeta getTrustMeta();

    default String getRegion() {
        return null;
    }

    String getChannelId();

    String getFlavor();

    String getEnvironment();

    boolean isDebug();

    String getAccountId();

    /** Application id of the host app (its package name). */
    default String getAppId() {
        return com.cloud.basic.Cloud.getContext().getPackageName();
    }

    default String getAppName() {
        android.content.Context c = com.cloud.basic.Cloud.getContext();
        return String.valueOf(c.getApplicationInfo().loadLabel(c.getPackageManager()));
    }

    default String getAppVersion() {
        android.content.Context c = com.cloud.basic.Cloud.getContext();
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return null;
        }
    }

    /** Version of the ad SDK, from the remote config key "ads_version". */
    default String getAdsVersion() {
        return getOrDefault("ads_version", "");
    }

    /** Whether the user is a subscriber, from the remote config key "is_vip". */
    default boolean isVip() {
        return Boolean.parseBoolean(getOrDefault("is_vip", "false"));
    }

    default String getSdkVersion() {
        return com.cloud.opa.push.PushChannels.getSdkVersion();
    }
}
