/*
 * Provides the child views that a native ad layout fills: text views, media, banner, root, and
 * icon and cover images.
 */
package com.gardavio.android.armada.api;

import android.view.View;
import android.widget.ImageView;

public interface NativeAdViews {

    View getTitleView();

    View getDescView();

    View getCallToActionView();

    View getAdChoicesView();

    View getBannerView();

    View getMediaView();

    View getRootView();

    View getIconContainer();

    ImageView getIconView();

    ImageView getCoverView();

}
