/*
 * Holds a prefetch's status together with its payload, both filled in one step by init after
 * construction.
 */
package com.cloud.sdk.abtest;

import java.util.ArrayList;
import java.util.HashMap;

/** Answer of a prefetch: the experiments' metas, default params and local suites the server sent. */
class PrefetchResult extends BaseResult {
    ArrayList<ExpMeta> expMetas;
    HashMap<String, ExpParamData> defaultParams;
    LocalExpSuitesInfo localExpSuitesInfo;

    PrefetchResult(String serverAddress, int networkType) {
        super(serverAddress, networkType);
    }

    /**
     * Sets the status through setResult and swaps null metas or params for empty collections, so
     * readers can iterate them without a null check; localExpSuitesInfo may stay null. Returns
     * this, so construction and init can chain.
     */
    PrefetchResult init(int httpCode, int resultCode, String message, ArrayList<ExpMeta> expMetas,
                        HashMap<String, ExpParamData> defaultParams, LocalExpSuitesInfo localExpSuitesInfo) {
        setResult(httpCode, resultCode, message);
        this.expMetas = expMetas == null ? new ArrayList<>() : expMetas;
        this.defaultParams = defaultParams == null ? new HashMap<>() : defaultParams;
        this.localExpSuitesInfo = localExpSuitesInfo;
        return this;
    }

    @Override
    public String toString() {
        return "PrefetchResult{server=" + serverAddress + ", httpResultCode=" + httpResultCode
                + ", resultCode=" + resultCode + ", errorMessage='" + errorMessage + "', expMetas=" + expMetas + '}';
    }
}
