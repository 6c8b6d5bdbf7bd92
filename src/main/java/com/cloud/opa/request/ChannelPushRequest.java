/*
 * Request payload that carries a channel type and token, an optional trigger string and a new
 * app-info object, each under a Gson name. Equality and hashing build on the base payload's
 * versions field by field, so two requests match only when the inherited state and all four fields
 * agree.
 */
package com.cloud.opa.request;

import androidx.annotation.NonNull;

import com.cloud.opa.payload.AppInfo;
import com.cloud.opa.payload.RequestPayload;
import com.google.gson.annotations.SerializedName;

public final class ChannelPushRequest extends RequestPayload {
    @SerializedName("channel_type")
    protected String channelType;
    @SerializedName("channel_token")
    protected String channelToken;
    @SerializedName("app")
    protected AppInfo app;
    @SerializedName("trigger_info")
    protected String triggerInfo;

    /**
     * Type and token must be non-null because equals and hashCode call methods on them directly;
     * trigger info may be null.
     */
    public ChannelPushRequest(@NonNull String channelType, @NonNull String channelToken, String triggerInfo) {
        this.channelType = channelType;
        this.channelToken = channelToken;
        app = new AppInfo();
        this.triggerInfo = triggerInfo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ChannelPushRequest)) return false;
        if (!super.equals(o)) return false;

        ChannelPushRequest that = (ChannelPushRequest) o;

        if (!channelType.equals(that.channelType)) return false;
        if (!channelToken.equals(that.channelToken)) return false;
        if (!app.equals(that.app)) return false;
        // Null trigger info on both sides counts as equal.
        return triggerInfo != null ? triggerInfo.equals(that.triggerInfo) : that.triggerInfo == null;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + channelType.hashCode();
        result = 31 * result + channelToken.hashCode();
        result = 31 * result + app.hashCode();
        // A null trigger adds 0, matching the null case in equals, so equal requests hash alike.
        result = 31 * result + (triggerInfo != null ? triggerInfo.hashCode() : 0);
        return result;
    }
}
