/*
 * Front for the experiment requester that holds the single RequestContext and does not reach the
 * network while no token is set, returning a locally built result instead.
 */
package com.cloud.sdk.abtest;

import android.content.Context;
import android.text.TextUtils;

class RequestManager {
    private final Context context;
    private final RequestContext requestContext;
    private final ExperimentRequester requester;

    /**
     * The version code is read once here, so it stays fixed for this manager's life.
     */
    RequestManager(Context context, ExperimentRequester inRequester, String app, String md5Identifier, String rawIdentifier) {
        this.context = context;
        this.requester = inRequester;
        int version = CommonUtils.getVersionCode(context);

        this.requestContext = new RequestContext(app, version, md5Identifier, rawIdentifier);
    }

    void setTokenAndServer(String appToken, String serverAddress) {
        this.requestContext.appToken = appToken;

        // A bare host and optional port gets https://; an address with its own scheme (a setting
        // pointed at a local server) is kept. Before this call, serverAddress is null.
        this.requestContext.serverAddress = serverAddress != null && serverAddress.contains("://") ? serverAddress : String.format("https://%s", serverAddress);
    }

    PrefetchResult prefetch() {
        PrefetchResult result;
        // A null or empty token, as before setTokenAndServer runs, short-circuits to a result
        // holding -1 values, the message "empty token", the current server address and the device
        // network type, with no request made.
        if (TextUtils.isEmpty(this.requestContext.appToken)) {
            int networkType = CommonUtils.getNetworkType(context);
            result = new PrefetchResult(this.requestContext.serverAddress, networkType);
            result.init(-1, -1, "empty token", null, null, null);
        } else {
            result = this.requester.prefetchExperiments(this.requestContext);
        }

        return result;
    }

    SyncResult sync(ExpRecordList request) {
        SyncResult result;
        // Same short-circuit as prefetch, so a sync queued before the token arrives also makes no
        // request.
        if (TextUtils.isEmpty(this.requestContext.appToken)) {
            int networkType = CommonUtils.getNetworkType(this.context);
            result = new SyncResult(this.requestContext.serverAddress, networkType);
            result.setResult(-1, -1, "empty token", null);
        } else {
            result = this.requester.syncExperiments(this.requestContext, request);
        }

        return result;
    }
}
