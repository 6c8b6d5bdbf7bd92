package com.gardavio.android.armada.api;

import android.view.View;

/**
 * Builds native ad views from a NativeAdViews set and NativeAdData.
 */
public interface NativeAdRenderer {

    View createView(NativeAdViews adMaterialView, NativeAdData adInfoData);

    /**
     * Like createView, with a corner radius added.
     */
    View createViewWithCorner(NativeAdViews adMaterialView, NativeAdData adInfoData,
                              float cornerRadius);

    /**
     * Creates a root view from a MaterialViewStyle.
     */
    AdRootView createMaterialView(MaterialViewStyle style);

    void setRootVisible(boolean visible);

    RoundedImageHolder getRootHolder();

    AdMaterialView getAdView();
}
