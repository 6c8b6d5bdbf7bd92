package com.gardavio.android.armada.api;

public enum StrS {
    /**
     * Passed to AdLoader.loadAd as the requested ad size.
     */
    Banner, Rectangle
}
