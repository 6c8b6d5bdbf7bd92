package com.cloud.sdk.activate;

/** Older entry name of the activation client, kept for the debug screen: the same ActivateClient. */
public final class CloudActivator {
    private CloudActivator() {
    }

    public static ActivateClient getInstance() {
        return ActivateClient.getInstance();
    }
}
