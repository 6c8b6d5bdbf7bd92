/*
 * Geometry helpers for a page indicator, covering slider centre positions and dp-to-pixel
 * conversion.
 */
package com.zhpan.indicator.util

import android.content.res.Resources
import com.zhpan.indicator.option.IndicatorOptions

object IndicatorUtils {
    /**
     * Each slider takes up its width plus the gap. With width 8, gap 4, index 2 and pageSize 10
     * the centre is 24 + 5 = 29.
     */
    fun getCenterOffset(indicatorOptions: IndicatorOptions, pageSize: Float, index: Int): Float =
        ((indicatorOptions.normalSliderWidth + indicatorOptions.sliderGap) * index + pageSize / 2)

    @JvmStatic
    fun dpToPx(dp: Float): Int {
        val density = Resources.getSystem().displayMetrics.density
        // Adding 0.5 before truncating rounds to the nearest pixel. At density 1.5, 3 dp gives 4.5
        // + 0.5 and then 5.
        return (dp * density + 0.5f).toInt()
    }

    fun half(size: Float): Float = size / 2
}
