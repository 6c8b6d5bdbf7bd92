package com.daltedex.library.utils

/** dp to pixel conversions on the app's display density (rounded to the nearest pixel). */
class DimenUtil {
    companion object {
        @JvmStatic fun dp2px(dp: Float): Int = DensityUtils.dpToPx(dp)
        @JvmStatic fun dp2px(dp: Int): Int = DensityUtils.dpToPx(dp.toFloat())
        @JvmStatic fun dpToPx(dp: Float): Int = DensityUtils.dpToPx(dp)
        @JvmStatic fun dpToPxInt(dp: Int): Int = DensityUtils.dpToPx(dp.toFloat())
    }
}
