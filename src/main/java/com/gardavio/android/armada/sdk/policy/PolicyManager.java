package com.gardavio.android.armada.sdk.policy;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Records counted events and checks request and show rules per network, placement and extra key.
 */
public final class PolicyManager {

    /**
     * Each event is keyed by type, network id, placement and extra key; value is the amount
     * recorded.
     */
    public int recordEvent(PolicyEvent event, int networkId, String placement, String extraKey, long value) {
        throw null;
    }

    public long getEventValue(PolicyEvent event, int networkId, String placement, String extraKey) {
        throw null;
    }

    public Context getContext() {
        throw null;
    }

    public void logEvent(PolicyEvent event, String placement, String extraKey, int networkId, String value) {
        throw null;
    }

    public void setPolicies(Map<String, PlatformPolicy> policies) {
        throw null;
    }

    /**
     * The request check has the same signature as the show check; params carries extra context for
     * the rule named by key.
     */
    public boolean checkRequestPolicy(String key, int networkId, String placement, String extraKey, HashMap<String, Object> params) {
        throw null;
    }

    public Map<String, PlatformPolicy> getPolicies() {
        throw null;
    }

    public boolean checkShowPolicy(String key, int networkId, String placement, String extraKey, HashMap<String, Object> params) {
        throw null;
    }
}
