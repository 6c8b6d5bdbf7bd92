package com.gardavio.android.armada.api;

/**
 * What kind of ad a material is, as far as showing it goes. A popup covers the screen in its own
 * activity (interstitial, rewarded); the others are views the app places.
 */
public final class MaterialType {
    public static final int NATIVE = 1;
    public static final int POPUP = 2;
    public static final int STRIP = 3;

    private MaterialType() {
    }
}
