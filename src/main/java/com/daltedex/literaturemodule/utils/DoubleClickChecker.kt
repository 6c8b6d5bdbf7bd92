/*
 * Suppresses repeated clicks by remembering only the last accepted click, and that state is shared
 * by every caller of this object. isFastDoubleClick and isFastClick both forward to isDoubleClick.
 */
package com.daltedex.literaturemodule.utils

import android.view.View

/**
 * 双击防护工具，支持按 View 维度的双击防护。
 */
object DoubleClickChecker {
    private var lastViewKey: String = ""
    private var lastClickTime: Long = 0L
    private var lastViewId: Int = 0

    fun isDoubleClick(duration: Long, view: View? = null): Boolean {
        val currentViewId = view?.id ?: 0
        val currentTime = System.currentTimeMillis()
        val sameView = currentViewId == lastViewId
        val sameViewKey = viewKey(view) == lastViewKey
        // Returns true only when the click falls inside duration on the same view id and key. A
        // repeat does not refresh the stored time, so the window runs from the last accepted
        // click. Two calls with a null view count as the same view.
        return if (kotlin.math.abs(currentTime - lastClickTime) < duration && sameView && sameViewKey) {
            true
        } else {
            lastViewKey = viewKey(view)
            lastClickTime = currentTime
            lastViewId = currentViewId
            false
        }
    }

    private fun viewKey(view: View?): String {
        if (view == null) return ""
        return view.javaClass.simpleName + view.hashCode()
    }

    /** Callers written against a singleton accessor reach the object through this. */
    val instance: DoubleClickChecker
        get() = this

    /** Same as [isDoubleClick]. */
    fun isFastDoubleClick(duration: Long, view: View? = null): Boolean = isDoubleClick(duration, view)

    fun isFastClick(duration: Long, view: View? = null): Boolean = isDoubleClick(duration, view)
}
