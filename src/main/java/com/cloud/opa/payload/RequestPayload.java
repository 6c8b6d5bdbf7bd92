/*
 * Gson serializes the whole header, nesting device and network under their own names. toMap
 * instead flattens the token, the device keys, the network type and the VIP flag into one map.
 */
package com.cloud.opa.payload;

import com.cloud.push.OpaManager;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Common request header. Every field is captured when the object is built, including a new
 * DeviceInfo and NetworkInfo.
 */
public class RequestPayload {

    @SerializedName("token")
    protected String token = String.valueOf(OpaManager.getRecorder().getDeviceToken());

    @SerializedName("ts")
    protected long timestamp = System.currentTimeMillis(); /* millis */

    /**
     * The raw offset ignores daylight saving. For example, a zone at UTC+8 has 28800000 ms, stored
     * as 28800 seconds.
     */
    @SerializedName("tz")
    protected long timezoneOffset = TimeUnit.MILLISECONDS.toSeconds(
            TimeZone.getDefault().getRawOffset()
    );

    @SerializedName("device")
    protected DeviceInfo device = new DeviceInfo();

    @SerializedName("network")
    protected NetworkInfo network = new NetworkInfo();

    @SerializedName("is_vip")
    protected String vip = OpaManager.getRecorder().isVip() ? "1" : "0";

    /**
     * Device and network keys are merged into the same top-level map, and ts and tz are left out
     * of this form. The key sets of the parts do not overlap, so no putAll overwrites an earlier
     * entry.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("token", token);
        map.putAll(device.toDPMap());
        map.putAll(network.toDPMap());
        if (vip != null) map.put("is_vip", vip);
        return map;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RequestPayload)) return false;

        RequestPayload request = (RequestPayload) o;

        if (timestamp != request.timestamp) return false;
        if (timezoneOffset != request.timezoneOffset) return false;
        if (!token.equals(request.token)) return false;
        if (!device.equals(request.device)) return false;
        if (!network.equals(request.network)) return false;
        return vip != null ? vip.equals(request.vip) : request.vip == null;

    }

    @Override
    public int hashCode() {
        int result = token.hashCode();
        // Folds each long into an int by XORing its high and low 32 bits, the same way
        // Long.hashCode does.
        result = 31 * result + (int) (timestamp ^ (timestamp >>> 32));
        result = 31 * result + (int) (timezoneOffset ^ (timezoneOffset >>> 32));
        result = 31 * result + device.hashCode();
        result = 31 * result + network.hashCode();
        result = 31 * result + (vip != null ? vip.hashCode() : 0);
        return result;
    }
}
