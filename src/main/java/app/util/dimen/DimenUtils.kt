/*
 * Converts dp to whole pixels with the system display metrics, so app-level density overrides are
 * ignored.
 */
package app.util.dimen

import android.content.res.Resources
import android.util.TypedValue

object DimenUtils {
    fun dpToPx(dp: Float): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            Resources.getSystem().displayMetrics
        ).toInt()
    }

    fun dpToPx(dp: Int): Int {
        return dpToPx(dp.toFloat())
    }

    /**
     * Plain alias of dpToPx(Int).
     */
    fun dp2px(dp: Int): Int = dpToPx(dp)

    fun dp2Px(dp: Int): Int = dpToPx(dp)
}
