/*
 * Carries the outcome of an experiment sync request, including the per-experiment results.
 */
package com.cloud.sdk.abtest;

import java.util.ArrayList;

class SyncResult extends BaseResult {

    ArrayList<SyncResultData> exps;

    /**
     * Static, so it counts `setResult` calls across all instances.
     */
    private static int sSyncCount = 0;

    SyncResult(String errorMsg, int resultCode) {
        super(errorMsg, resultCode);
    }

    SyncResult setResult(int responseCode, int result, String message,
                         ArrayList<SyncResultData> exps) {
        // A null list becomes an empty one, so `exps` is never null after `setResult`.
        if (exps == null) {
            this.exps = new ArrayList<>();
        } else {
            this.exps = exps;
        }
        ++sSyncCount;
        super.setResult(responseCode, result, message);
        return this;
    }

    @Override
    public String toString() {
        return "SyncResult{" +
                "httpResponseCode=" + httpResponseCode +
                ", resultCode=" + resultCode +
                ", errorMessage='" + errorMessage + '\'' +
                ", exps=" + exps +
                '}';
    }
}
