/*
 * Builds the JSON body for an activation request from the config and the device: package name,
 * device UUID, the app version under two keys, the two channel codes, then any extra pairs. Every
 * entry passes through one guard that drops null or empty keys and values. As a result, missing
 * data gives an absent field rather than an empty one.
 */
package com.cloud.sdk.activate2;

import android.content.Context;
import android.text.TextUtils;

import com.cloud.sdk.util.AppInfoUtils;
import com.cloud.sdk.util.DeviceIdentifier;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class ActivateJson {
    static JSONObject buildJson(ActivateConfig config) throws JSONException {
        Context context = config.getContext();
        JSONObject body = new JSONObject();
        putIfNotEmpty(body, "app_name", context.getPackageName());
        putIfNotEmpty(body, "uuid", DeviceIdentifier.getUuid(context));
        putIfNotEmpty(body, "release", AppInfoUtils.getAppVersion(context));
        // The same version string is sent as both release and app_version.
        putIfNotEmpty(body, "app_version", AppInfoUtils.getAppVersion(context));
        putIfNotEmpty(body, "channel_code", config.getChannelCode());
        putIfNotEmpty(body, "recommend_channel_code", config.getRecommendChannelCode());

        // put extras
        Map<String, String> extras = config.getExtras();
        if (extras != null && !extras.isEmpty()) {
            // Extras are written after the fixed fields, so an extra whose key is a fixed name
            // such as app_name replaces that value.
            for (Map.Entry<String, String> entry : extras.entrySet()) {
                // A null value is left out, like an empty one.
                putIfNotEmpty(body, entry.getKey(), entry.getValue());
            }
        }

        return body;
    }

    private static void putIfNotEmpty(JSONObject body, String key, String value) throws JSONException {
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            body.put(key, value);
        }
    }
}
