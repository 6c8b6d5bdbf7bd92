package app.common.base.utils.bar

import android.app.Activity

/** Heights of the system bars of a window. */
object BarUtils {
    /** Height in pixels of the status bar above [activity]'s window, 0 when the system gives none. */
    @JvmStatic
    fun getStatusBarHeight(activity: Activity): Int {
        val res = activity.resources
        val id = res.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) res.getDimensionPixelSize(id) else 0
    }
}
