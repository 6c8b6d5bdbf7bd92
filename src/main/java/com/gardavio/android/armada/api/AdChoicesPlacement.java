package com.gardavio.android.armada.api;

/**
 * ad choice placement
 */
public enum AdChoicesPlacement {
    /**
     * No explicit codes; only the declaration order gives each constant an ordinal.
     */
    TL, TR, BL, BR
}
