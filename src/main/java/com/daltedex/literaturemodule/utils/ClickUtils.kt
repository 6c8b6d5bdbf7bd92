package com.daltedex.literaturemodule.utils

import android.os.SystemClock
import android.view.View
import java.util.WeakHashMap

/**
 * Tells a second tap within an interval from a real one, per view (or app-wide without a view).
 */
object ClickUtils {
    private val lastClicks = WeakHashMap<View, Long>()
    private var lastGlobalClick = 0L

    /** True when [view] (or any view, if null) was clicked less than [intervalMs] ago. */
    @JvmStatic
    @JvmOverloads
    fun isFastClick(intervalMs: Long, view: View? = null): Boolean {
        val now = SystemClock.elapsedRealtime()
        val last = if (view == null) lastGlobalClick else lastClicks[view] ?: 0L
        val fast = last != 0L && now - last < intervalMs
        if (!fast) {
            if (view == null) lastGlobalClick = now else lastClicks[view] = now
        }
        return fast
    }
}
