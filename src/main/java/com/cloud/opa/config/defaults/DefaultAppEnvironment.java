/*
 * Implements AppEnvironment with fixed return values that ignore all inputs and any outside state.
 * getOrDefault always hands back the caller's default, so the inherited isVip reads "false" and
 * yields false, and getAdsVersion yields an empty string.
 */
package com.cloud.opa.config.defaults;

import com.cloud.opa.config.AppEnvironment;
import com.fenreto.p.TrustMeta;

import java.util.Map;

/**
 * 默认APPservice
 */
public class DefaultAppEnvironment implements AppEnvironment {
    @Override
    public String getAccountId() {
        return "null";
    }

    @Override
    public String getOrDefault(String key, String defaultValue) {
        return defaultValue;
    }

    @Override
    public String getSessionId() {
        return "";
    }

    @Override
    public String getDeviceId() {
        return "000000";
    }

    @Override
    public void track(String name, String stage, Map<String, Object> data) {
    }

    @Override
    public String getUserId() {
        return "no_user";
    }

    @Override
    public String getServerUrl() {
        return "http://127.0.0.1";
    }

    @Override
    public String getDeviceToken() {
        return "000000";
    }

    @Override
    public TrustMeta getTrustMeta() {
        return null;
    }

    /**
     * Returns the four-letter text "null", not a null reference, replacing the interface default
     * that returns null.
     */
    @Override
    public String getRegion() {
        return "null";
    }

    @Override
    public String getChannelId() {
        return "0";
    }

    @Override
    public String getFlavor() {
        return "fake";
    }

    @Override
    public String getEnvironment() {
        return "test";
    }

    @Override
    public boolean isDebug() {
        return false;
    }
}
