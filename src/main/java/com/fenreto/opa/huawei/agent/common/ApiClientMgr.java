package com.fenreto.opa.huawei.agent.common;

/**
 * Holder of the connection to Huawei Mobile Services. The HMS SDK is not part of this build, so
 * no client is ever connected.
 */
public enum ApiClientMgr {
    INST;

    public boolean isConnected() {
        return false;
    }
}
