/*
 * Marker type that lets tab code accept a ViewPager page transformer.
 */
package com.daltedex.literaturemodule.view.tablayout.transform;

import androidx.viewpager.widget.ViewPager;

public interface TabPageTransformer extends ViewPager.PageTransformer {
}
