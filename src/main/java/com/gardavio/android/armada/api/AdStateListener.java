/*
 * Notifies when an ad has loaded and when it is closed.
 */
package com.gardavio.android.armada.api;

public interface AdStateListener {

    void onAdLoaded();

    void onAdClosed();

}
