/*
 * Callbacks for ad lifecycle events that do nothing, so a subclass overrides only what it needs.
 */
package com.gardavio.metis.listener;

import android.view.View;

public class AdListener {

    public void onAdLoaded() { }

    public void onAdShow() { }

    public void onAdClick(View referenceView) { }

    public void adClose() { }

    public void release() { }
}
