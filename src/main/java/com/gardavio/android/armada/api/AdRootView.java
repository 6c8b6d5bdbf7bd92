/*
 * Holds a root ad view that takes a caching flag, a material style and shimmer settings.
 */
package com.gardavio.android.armada.api;

import android.view.View;

public interface AdRootView {
    View getView();

    void setRootViewCached(boolean cached);

    void setMaterialViewStyle(MaterialViewStyle adMaterialViewStyle);

    void setShimmerParam(ShimmerParam shimmerParam);

}
