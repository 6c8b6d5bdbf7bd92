package com.cloud.sdk.activate;

/** Told the result of each activation run by ActivateClient. */
public interface ActivateListener {
    void onResult(ActivateResult result);
}
