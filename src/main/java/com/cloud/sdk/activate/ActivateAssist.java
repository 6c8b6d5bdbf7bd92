package com.cloud.sdk.activate;

import android.content.Context;

import com.fenreto.p.TrustMeta;

import java.util.List;

/** What the app tells the activation SDK about itself; getProductId() is the activation server's host. */
public abstract class ActivateAssist {
    public abstract Context getContext();

    public abstract String getChannelCode();

    /** Host (or base URL) of the activation server. */
    public abstract String getProductId();

    public abstract String getAppName();

    public abstract String getRecommendChannel();

    public abstract TrustMeta getTrustMeta();

    public abstract String getUuid();

    public abstract boolean isDebugMode();

    public abstract String getIdentifier();

    public abstract List<ExtraParam> getExtraParams();

    public abstract String getAndroidId();

    public abstract String getMnc();
}
