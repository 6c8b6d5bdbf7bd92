package com.daltedex.literaturemodule.utils

import android.view.View

/** The same fast-click check as ClickUtils. */
object ClickUtil {
    @JvmStatic
    @JvmOverloads
    fun isFastClick(intervalMs: Long, view: View? = null): Boolean = ClickUtils.isFastClick(intervalMs, view)
}
