/*
 * Wraps the view that shows ad material. It takes integer media-style and fit-type settings and
 * embedded native data.
 */
package com.gardavio.android.armada.api;

import android.view.View;

public interface AdMaterialView {

    View getView();

    void setMediaStyle(int mediaStyle);

    void setEmbeddedMaterial(NativeAdData embeddedData);

    /**
     * One radius plus four flags, one per corner, in the order top-left, top-right, bottom-left,
     * bottom-right.
     */
    void setCorners(float cornerRadius, boolean setRadiusTopLeftCorner,
                    boolean setRadiusTopRightCorner,
                    boolean setRadiusBottomLeftCorner,
                    boolean setRadiusBottomRightCorner);

    void setFitType(int fitType);

}
