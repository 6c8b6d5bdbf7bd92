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

    String getRegion();

    String getChannelId();

    String getFlavor();

    String getEnvironment();

    boolean isDebug();

    String getAccountId();
}
