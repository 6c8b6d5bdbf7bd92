/*
 * Converts dp and sp values to pixels using the display metrics of AppMaster's app context. dpToPx
 * and its aliases round to the nearest pixel, while dipToPx and spToPx truncate.
 */
package com.daltedex.library.utils

import android.util.TypedValue
import com.daltedex.library.app.AppMaster

class DensityUtils {

    companion object {
        fun dpToPx(dp: Float): Int {
            val context = AppMaster.getInstance().mainAppContext
            val scale = context.resources.displayMetrics.density
            // Adding 0.5 before toInt rounds positive values to the nearest pixel: 11 dp at
            // density 1.5 is 16.5, plus 0.5 gives 17.
            return (dp * scale + 0.5f).toInt()
        }

        fun dp2px(dp: Float): Int = dpToPx(dp)

        /** Short name some callers use for [dpToPx]. */
        fun dp(dp: Float): Int = dpToPx(dp)

        fun dp2px(dp: Int): Int = dpToPx(dp.toFloat())

        fun dipToPx(dp: Float): Int {
            val context = AppMaster.getInstance().mainAppContext
            // toInt truncates, so this can come out one pixel below dpToPx for the same input.
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)
                .toInt()
        }

        fun spToPx(sp: Float): Int {
            val context = AppMaster.getInstance().mainAppContext

            return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, sp,
                context.resources.displayMetrics
            ).toInt()
        }
    }
}
