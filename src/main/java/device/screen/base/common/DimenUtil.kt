package device.screen.base.common

import android.content.res.Resources

/** Sizes in dp turned into whole pixels of this device's screen. */
object DimenUtil {
    @JvmStatic
    fun dpToPx(dp: Float): Int = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
}
