/*
 * Keeps two maps from string keys to integer statuses: a client map read by isFeatureEnabled, and
 * a server map that ConfigUploader compares against it. Each map mirrors a JSON string stored
 * under its own key in OpaManager.getPusher(). Each map is parsed lazily on first read, and
 * malformed or null JSON resets the stored string to "{}". updateClientConfig fills the client map
 * only while nothing is stored yet and then hands it to ConfigUploader. After a successful upload,
 * ConfigUploader calls updateServerConfig.
 */
package com.cloud.opa.analytics;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cloud.push.OpaManager;
import com.cloud.opa.config.defaults.DefaultPreferences;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConfigCache {

    /**
     * Once assigned, neither field is set back to null here, so the stored JSON is parsed at most
     * once per process.
     */
    private static Map<String, Integer> clientConfig;
    private static Map<String, Integer> serverConfig;

    /**
     * While OpaManager.isRecorderReal() is false this returns null without caching anything, so a
     * later call tries again. The map is created before parsing, so a failed parse still caches an
     * empty map and the store is not reread.
     */
    @Nullable
    public static Map<String, Integer> getClientConfig() {
        if (clientConfig == null) {
            if (!OpaManager.isRecorderReal()) {
                return null;
            }

            clientConfig = new ConcurrentHashMap<>();
            String json = OpaManager.getPusher().getString("BRANCH_OPA_CONFIG_CLIENT", "{}");
            try {
                // Gson reads JSON numbers in a raw Map as Double, so {"a":1} gives 1.0; intValue
                // then truncates, so 2.7 would become 2.
                Map<String, Double> obj = new Gson().fromJson(json, Map.class);
                if (obj != null) {
                    for (Map.Entry<String, Double> entry : obj.entrySet()) {
                        clientConfig.put(entry.getKey(), entry.getValue().intValue());
                    }
                } else {
                    // A null parse result also rewrites the stored value as "{}", leaving the
                    // cached map empty.
                    OpaManager.getPusher().setString("BRANCH_OPA_CONFIG_CLIENT", "{}");
                }
            } catch (JsonSyntaxException ignore) {
                OpaManager.getPusher().setString("BRANCH_OPA_CONFIG_CLIENT", "{}");
            }
        }

        return clientConfig;
    }

    /**
     * Same lazy load as the client getter, but on the server key, and package-private for
     * ConfigUploader.
     */
    @Nullable
    static Map<String, Integer> getServerConfig() {
        if (serverConfig == null) {
            if (!OpaManager.isRecorderReal()) {
                return null;
            }

            serverConfig = new ConcurrentHashMap<>();
            String json = OpaManager.getPusher().getString("BRANCH_OPA_CONFIG_SERVER", "{}");
            try {
                Map<String, Double> obj = new Gson().fromJson(json, Map.class);
                if (obj != null) {
                    for (Map.Entry<String, Double> entry : obj.entrySet()) {
                        serverConfig.put(entry.getKey(), entry.getValue().intValue());
                    }
                } else {
                    OpaManager.getPusher().setString("BRANCH_OPA_CONFIG_SERVER", "{}");
                }
            } catch (JsonSyntaxException ignore) {
                OpaManager.getPusher().setString("BRANCH_OPA_CONFIG_SERVER", "{}");
            }
        }

        return serverConfig;
    }

    /**
     * A feature counts as off only when the client map holds exactly 0 for the key. A null key, an
     * unavailable map, a missing key or any other value such as 1 all give true.
     */
    public static boolean isFeatureEnabled(String key) {
        if (key == null) {
            return true;
        }

        Map<String, Integer> config = getClientConfig();
        if (config == null) {
            return true;
        }

        Integer status = config.get(key);
        if (status != null && status == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * The in-memory map is replaced with a copy even when the recorder is not real; it is only
     * written to storage when it is.
     */
    static void updateServerConfig(@NonNull Map<String, Integer> config) {
        serverConfig = new ConcurrentHashMap<>(config);
        if (OpaManager.isRecorderReal()) {
            OpaManager.getPusher().setString("BRANCH_OPA_CONFIG_SERVER", new Gson().toJson(config));
        }
    }

    /**
     * 注意：只有未有过配置信息时候才会取第一次的配置；
     * 之后不管如何比对都使用第一次的配置
     */
    public static void updateClientConfig(@NonNull Map<String, Integer> config) {
        if (!OpaManager.isRecorderReal()) {
            return;
        }

        // This compares exact classes, so only a store whose class is DefaultPreferences itself
        // skips recording; subclasses pass.
        if (OpaManager.getPusher().getClass() == DefaultPreferences.class) {
            return;
        }

        // The empty default tells "never written" apart from "{}". Once getClientConfig has
        // rewritten a bad value as "{}", this method returns early from then on.
        String string = OpaManager.getPusher().getString("BRANCH_OPA_CONFIG_CLIENT", "");
        if (!TextUtils.isEmpty(string)) {
            return;
        }

        // The cache is set before the store is written and before the upload is queued, so
        // isFeatureEnabled sees the new values at once.
        clientConfig = new ConcurrentHashMap<>(config);
        OpaManager.getPusher().setString("BRANCH_OPA_CONFIG_CLIENT", new Gson().toJson(config));
        ConfigUploader.uploadConfig(config);
    }
}
