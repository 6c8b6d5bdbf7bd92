/*
 * Holds request options, which are read-only through this class.
 */
package com.gardavio.android.armada.api;

import java.util.HashSet;

public final class AdRequestOptions {
    private String[] keywords;
    /**
     * Minus one marks that no timeout was given.
     */
    private int timeout = -1; //default
    private boolean autoRefill;
    /**
     * A HashSet, so loaders that are equal under equals/hashCode are stored once. getListeners
     * returns this live set.
     */
    private HashSet<AdLoader> listeners = new HashSet<>();

    public final boolean isAutoRefill() {
        return autoRefill;
    }

    public final String[] getKeywords() {
        return keywords;
    }

    public final int getTimeout() {
        return timeout;
    }

    public final HashSet<AdLoader> getListeners() {
        return listeners;
    }
}
