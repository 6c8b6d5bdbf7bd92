/*
 * Supplies the alpha value used for a shimmer effect.
 */
package com.gardavio.android.armada.api;

public interface ShimmerParam {

    float getShimmerAlpha();

}
