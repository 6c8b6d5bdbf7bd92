/*
 * Builds a snapshot of the host app's identity and versions. The values come from the context, the
 * recorder and the version helpers when the object is built. It offers one flat map form for data
 * points. Gson uses the annotated names when it serializes the fields, and toDPMap repeats the
 * same keys by hand.
 */
package com.cloud.opa.payload;

import com.cloud.basic.Cloud;
import com.cloud.basic.network.AppVersionInfo;
import com.cloud.push.OpaManager;
import com.cloud.opa.push.PushChannels;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public final class AppInfo extends PayloadItem {

    @SerializedName("package_name")
    private String packageName = Cloud.getContext().getPackageName();

    @SerializedName("app_name")
    private String appName = String.valueOf(OpaManager.getRecorder().getAppName());

    @SerializedName("version_code")
    private int versionCode = AppVersionInfo.INSTANCE.getVersionCode();

    @SerializedName("app_version")
    private String appVersion = OpaManager.getRecorder().getAppVersion();

    @SerializedName("version_name")
    private String versionName = AppVersionInfo.INSTANCE.getVersionName();

    @SerializedName("sdk_version")
    private String sdkVersion = PushChannels.getSdkVersion();

    @SerializedName("ads_version")
    private String adsVersion = OpaManager.getRecorder().getAdsVersion();

    @Override
    public Map<String, Object> toDPMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("package_name", packageName);
        map.put("app_name", appName);
        map.put("version_code", versionCode);
        map.put("app_version", appVersion);
        map.put("version_name", versionName);
        map.put("sdk_version", sdkVersion);
        // ads_version is the only key dropped when its value is null. Every other key is written
        // even when null, since HashMap accepts null values.
        if (adsVersion != null) map.put("ads_version", adsVersion);
        return map;
    }
}
