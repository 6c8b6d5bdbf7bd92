// Stand-in for the PictureSelector 2.x pieces the app imports under com.picture.lib (a repackaged
// copy of com.luck.picture.lib), which Maven Central does not serve.
package com.picture.lib.widget.longimage;

import android.graphics.PointF;

import java.io.Serializable;

/** Where a zoomable image view stands: scale, centre point (in image pixels) and orientation. */
public class ImageViewState implements Serializable {
    private final float scale;
    private final float centerX;
    private final float centerY;
    private final int orientation;

    public ImageViewState(float scale, PointF center, int orientation) {
        this.scale = scale;
        this.centerX = center.x;
        this.centerY = center.y;
        this.orientation = orientation;
    }

    public float getScale() {
        return scale;
    }

    public PointF getCenter() {
        return new PointF(centerX, centerY);
    }

    public int getOrientation() {
        return orientation;
    }
}
