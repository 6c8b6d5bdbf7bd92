/*
 * Hands a map of integer client settings straight to ConfigCache's client configuration.
 */
package com.cloud.push;

import com.cloud.opa.analytics.ConfigCache;

import java.util.Map;

public class OpaConfig {

    public static void updateConfig(Map<String, Integer> config) {
        ConfigCache.updateClientConfig(config);
    }

}
