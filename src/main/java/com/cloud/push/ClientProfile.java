package com.cloud.push;

import com.cloud.opa.config.AppEnvironment;

/**
 * The client's side of a push's targeting dimensions (user, app, channel, region, vip, ads
 * version), read from the app's AppEnvironment at each call.
 */
public final class ClientProfile {

    private static final ClientProfile INSTANCE = new ClientProfile();

    private ClientProfile() {
    }

    public static ClientProfile getInstance() {
        return INSTANCE;
    }

    private AppEnvironment env() {
        return OpaManager.getRecorder();
    }

    public String getUserId() {
        return env().getUserId();
    }

    public String getAppName() {
        return env().getAppName();
    }

    public String getAppVersion() {
        return env().getAppVersion();
    }

    public String getChannelCode() {
        return env().getChannelId();
    }

    /** Channel the user was acquired through, from the remote config key "recommend_channel". */
    public String getRecommendChannel() {
        return env().getOrDefault("recommend_channel", "");
    }

    public String getRegion() {
        return env().getRegion();
    }

    public boolean isVip() {
        return env().isVip();
    }

    public String getAdsVersion() {
        return env().getAdsVersion();
    }
}
