/*
 * Supplies drawables, rounding and padding for a native ad view.
 */
package com.gardavio.android.armada.api;

import android.graphics.drawable.Drawable;

public interface MaterialViewStyle {
    /**
     * Despite the names, this and getTitleColor return Drawable objects, not colour ints.
     */
    Drawable getDescColor();

    Drawable getTitleColor();

    Drawable getBackground();

    Drawable getPressedBackground();

    Drawable getIconBackground();

    boolean isRounded();

    int getCornerRadius();

    int getPaddingLeft();

    int getPaddingTop();

    int getPaddingRight();

    int getPaddingBottom();
}
