package com.daltedex.library.utils

/** dp to pixel conversion on the app's display density (rounded to the nearest pixel). */
object DensityUtil {
    @JvmStatic
    fun dp2px(dp: Float): Int = DensityUtils.dpToPx(dp)
}
