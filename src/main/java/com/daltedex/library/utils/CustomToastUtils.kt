/*
 * Posts toast work to the main thread, so callers on any thread can show a toast. Plain messages
 * go to SimpleToastRunnable and icon messages go to IconToastRunnable.
 */
package com.daltedex.library.utils

import android.content.Context

object CustomToastUtils {
    fun showToast(context: Context?, msg: String) {
        HandlerUtils.getMainHandler().post(SimpleToastRunnable(msg, context))
    }

    /**
     * 显示带icon的toast
     */
    fun showIconToast(context: Context?, msg: String, icon: Int? = null, darkBackground: Boolean = false) {
        // With the default arguments, the icon is hidden and the light background is kept.
        HandlerUtils.getMainHandler().post(IconToastRunnable(darkBackground, msg, icon, context))
    }

    /** Short name some callers use for [showIconToast]. */
    fun show(context: Context?, msg: String, icon: Int? = null, darkBackground: Boolean = false) =
        showIconToast(context, msg, icon, darkBackground)
}
