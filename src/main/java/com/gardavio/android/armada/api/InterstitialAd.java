/*
 * An ad lifecycle that can show itself as an interstitial.
 */
package com.gardavio.android.armada.api;

public interface InterstitialAd extends AdLifecycle {

    void showInterstitial();
}
