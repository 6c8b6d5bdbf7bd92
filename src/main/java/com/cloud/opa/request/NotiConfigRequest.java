/*
 * Notification-settings payload that stamps itself at construction with the device token from the
 * OpaManager recorder, the current time in milliseconds and the default zone's raw offset in
 * seconds. It is Serializable and Gson-annotated. Its equals and hashCode cover every field, the
 * timestamp included, so two requests built in different milliseconds never compare equal. The
 * allow flag and the optional branch map come from the caller unchanged.
 */
package com.cloud.opa.request;

import androidx.annotation.Nullable;

import com.cloud.push.OpaManager;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class NotiConfigRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    @SerializedName("token")
    protected String token;
    @SerializedName("ts")
    protected long ts;
    @SerializedName("tz")
    protected long tz;
    @SerializedName("is_allow_noti")
    protected int isAllowNoti;
    @SerializedName("branch_switch")
    protected Map<String, Integer> branchSwitch;

    public NotiConfigRequest(int isAllowNoti, @Nullable Map<String, Integer> branchSwitch) {
        token = String.valueOf(OpaManager.getRecorder().getDeviceToken());
        ts = System.currentTimeMillis();
        // The raw offset ignores daylight saving. For example, UTC+8 gives 28800000 ms, which
        // becomes 28800 seconds, and a zone west of UTC gives a negative value.
        tz = TimeUnit.MILLISECONDS.toSeconds(TimeZone.getDefault().getRawOffset());
        this.isAllowNoti = isAllowNoti;
        this.branchSwitch = branchSwitch;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NotiConfigRequest)) return false;

        NotiConfigRequest request = (NotiConfigRequest) o;

        if (ts != request.ts) return false;
        if (tz != request.tz) return false;
        if (isAllowNoti != request.isAllowNoti) return false;
        if (!token.equals(request.token)) return false;
        // A null branch map equals only another null map.
        return branchSwitch != null ? branchSwitch.equals(request.branchSwitch) : request.branchSwitch == null;
    }

    @Override
    public int hashCode() {
        int result = token.hashCode();
        // Folds the 64-bit timestamp into an int by XOR of its high and low halves, the same
        // scheme Long.hashCode uses; tz is folded the same way below.
        result = 31 * result + (int) (ts ^ (ts >>> 32));
        result = 31 * result + (int) (tz ^ (tz >>> 32));
        result = 31 * result + isAllowNoti;
        result = 31 * result + (branchSwitch != null ? branchSwitch.hashCode() : 0);
        return result;
    }
}
