/*
 * Describes the device using the Build constants and the locale helper, read when the object is
 * built, and exposes them as a flat map under the same short keys Gson uses. Equality covers all
 * six fields, so two instances built on the same device compare equal. This is what lets
 * RequestPayload.equals compare devices by content.
 */
package com.cloud.opa.payload;

import android.os.Build;

import com.cloud.basic.network.AppVersionInfo;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public final class DeviceInfo extends PayloadItem {

    @SerializedName("locale")
    private String locale = AppVersionInfo.INSTANCE.getLocaleTag();

    @SerializedName("manufacturer")
    private String manufacturer = String.valueOf(Build.MANUFACTURER);

    @SerializedName("model")
    private String model = String.valueOf(Build.MODEL);

    @SerializedName("os")
    private String osName = "android";

    @SerializedName("osv")
    private String osVersion = String.valueOf(Build.VERSION.RELEASE);

    @SerializedName("fg")
    private String fingerprint = String.valueOf(Build.FINGERPRINT);

    @Override
    public Map<String, Object> toDPMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("locale", locale);
        map.put("manufacturer", manufacturer);
        map.put("model", model);
        map.put("os", osName);
        map.put("osv", osVersion);
        map.put("fg", fingerprint);
        return map;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DeviceInfo)) return false;

        DeviceInfo that = (DeviceInfo) o;

        if (!locale.equals(that.locale)) return false;
        if (!manufacturer.equals(that.manufacturer)) return false;
        if (!model.equals(that.model)) return false;
        if (!osName.equals(that.osName)) return false;
        if (!osVersion.equals(that.osVersion)) return false;
        return fingerprint.equals(that.fingerprint);

    }

    /**
     * Combines the six string hashes with the usual 31 multiplier, in the same field order that
     * equals checks, so equal objects get equal hashes.
     */
    @Override
    public int hashCode() {
        int result = locale.hashCode();
        result = 31 * result + manufacturer.hashCode();
        result = 31 * result + model.hashCode();
        result = 31 * result + osName.hashCode();
        result = 31 * result + osVersion.hashCode();
        result = 31 * result + fingerprint.hashCode();
        return result;
    }
}
