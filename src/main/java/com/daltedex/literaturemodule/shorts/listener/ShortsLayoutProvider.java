/*
 * Lets a caller obtain the ShortCityLinearLayoutManager held by the implementer.
 */
package com.daltedex.literaturemodule.shorts.listener;

import com.daltedex.literaturemodule.shorts.utils.ShortCityLinearLayoutManager;

public interface ShortsLayoutProvider {
    ShortCityLinearLayoutManager getLayoutManager();
}
