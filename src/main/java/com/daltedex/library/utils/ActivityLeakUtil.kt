package com.daltedex.library.utils

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager

/** Drops references the system keeps to a finished activity, so it can be collected. */
object ActivityLeakUtil {
    /** The input method manager keeps the last focused view of the window; it is told to let go. */
    @JvmStatic
    fun release(activity: Activity) {
        val imm = activity.applicationContext.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        activity.currentFocus?.let { imm.hideSoftInputFromWindow(it.windowToken, 0) }
        activity.window?.decorView?.let { decor ->
            decor.clearFocus()
            imm.hideSoftInputFromWindow(decor.windowToken, 0)
        }
    }
}
