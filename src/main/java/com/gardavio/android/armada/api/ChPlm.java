package com.gardavio.android.armada.api;

/**
 * ad choice placement
 */
public enum ChPlm {
    /**
     * No explicit codes; only the declaration order gives each constant an ordinal.
     */
    TL, TR, BL, BR
}
