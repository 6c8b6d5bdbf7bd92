/*
 * Abstract settings that an activation request reads: the context, the debug flag, the auth token
 * for the cookie, the host, two channel codes, optional extra parameters and trust metadata for
 * the TLS socket factory.
 */
package com.cloud.sdk.activate2;

import android.content.Context;

import com.fenreto.p.TrustMeta;

import java.util.Map;

public abstract class ActivateConfig {
    /**
     * @return 调用的context
     */
    public abstract Context getContext();

    /**
     * @return true代表开启了debug模式
     */
    public abstract boolean isDebug();

    /**
     * @return 请求Cookie中的auth_token
     */
    public abstract String getAuthToken();

    /**
     * @return https请求的host
     */
    public abstract String getHost();

    /**
     * @return 渠道号
     */
    public abstract String getChannelCode();

    /**
     * Sent as the recommend_channel_code body field and left out when null or empty.
     */
    public abstract String getRecommendChannelCode();

    /**
     * @return https请求的额外参数，可以为null
     */
    public abstract Map<String, String> getExtras();

    /**
     * Passed to SslUtils.createSocketFactory only when the connection is HTTPS.
     */
    public abstract TrustMeta getTrustMeta();
}
