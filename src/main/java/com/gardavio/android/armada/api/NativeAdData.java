/*
 * Native ad content: title, description, call-to-action text, and an icon drawn into an ImageView
 * supplied by the caller.
 */
package com.gardavio.android.armada.api;

import android.widget.ImageView;

/**
 * The AdMaterial for ads
 */
public interface NativeAdData extends AdLifecycle {

    String getTitle();

    String getDescription();

    String getCallToAction();

    void loadIcon(ImageView imageHolder);

    boolean hasIcon();
}
