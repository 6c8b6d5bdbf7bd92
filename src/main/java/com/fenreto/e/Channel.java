package com.fenreto.e;

import com.cloud.opa.push.PushChannels;
import com.cloud.opa.push2.HuaweiPushChannel;
import com.cloud.opa.push2.PushChannel;
import com.cloud.opa.push2.VendorDetector;
import com.cloud.opa.push2.XiaomiPushChannel;

/**
 * Push channels a token can come from. FCM tokens come from the app (FMessagingService); the
 * vendor channels are started by PushRegistry on the devices that have them.
 */
public enum Channel {
    FCM("fcm"), HUAWEI("huawei"), XIAOMI("xiaomi");

    private final String channelName;

    Channel(String channelName) {
        this.channelName = channelName;
    }

    public String getChannelName() {
        return channelName;
    }

    public boolean isEnableByDevice() {
        switch (this) {
            case HUAWEI:
                return VendorDetector.isHuawei() && PushChannels.isHmsAvailable();
            case XIAOMI:
                return VendorDetector.isMiui() && PushChannels.isMiPushAvailable();
            default:
                return false;
        }
    }

    /** The channel's client, or null for FCM (registered by the app itself). */
    public PushChannel createPush() {
        switch (this) {
            case HUAWEI:
                return new HuaweiPushChannel();
            case XIAOMI:
                return new XiaomiPushChannel();
            default:
                return null;
        }
    }
}
