package com.gardavio.android.armada.api;

import android.widget.ImageView;

/**
 * An ImageView holder with rounded corners and a bitmap-change listener.
 */
public interface RoundedImageHolder {
    ImageView getView();

    void setImageBitmapChangeListener(ImageLoadListener callback);

    void setCorners(float radius);

    /**
     * Rounds only the corners whose flag is true, in the order top-left, top-right, bottom-left,
     * bottom-right.
     */
    void setCorners(float radius, boolean setRadiusTopLeftCorner, boolean setRadiusTopRightCorner,
                    boolean setRadiusBottomLeftCorner, boolean setRadiusBottomRightCorner);
}
