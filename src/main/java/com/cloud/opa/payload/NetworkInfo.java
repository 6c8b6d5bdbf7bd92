/*
 * Holds the connection type and operator code, read from NetworkUtils when the object is built.
 * The map form carries only the type, under the key network_type rather than the Gson name type,
 * while equality and hashing cover both fields.
 */
package com.cloud.opa.payload;

import com.cloud.basic.network.NetworkUtils;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public final class NetworkInfo extends PayloadItem {

    @SerializedName("type")
    private String networkType = NetworkUtils.getNetworkTypeName();

    @SerializedName("mnc")
    private String mobileNetworkCode = NetworkUtils.getOperatorCode();

    @Override
    public Map<String, Object> toDPMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("network_type", networkType);
        // mobileNetworkCode is not included in the map
        return map;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NetworkInfo)) return false;

        NetworkInfo that = (NetworkInfo) o;

        if (!networkType.equals(that.networkType)) return false;
        return mobileNetworkCode.equals(that.mobileNetworkCode);

    }

    @Override
    public int hashCode() {
        // Uses the same 31-based combination as DeviceInfo, over the two fields that equals
        // compares.
        int result = networkType.hashCode();
        result = 31 * result + mobileNetworkCode.hashCode();
        return result;
    }
}
