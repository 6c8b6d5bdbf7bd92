package com.daltedex.library.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A once-a-day gate (the lucky-day claim dialog): [refresh] starts a new day's record when the date
 * changed; [isLimited] answers true once today's one pass was taken, and otherwise takes it.
 */
object Throttle {
    private const val KEY_DAY = "key_throttle_day"
    private const val KEY_COUNT = "key_throttle_count"
    private const val LIMIT_PER_DAY = 1

    private fun today(): String = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())

    @JvmStatic
    fun refresh() {
        val day = today()
        if (PreferenceStore.getString(KEY_DAY, "") != day) {
            PreferenceStore.putString(KEY_DAY, day)
            PreferenceStore.putInt(KEY_COUNT, 0)
        }
    }

    @JvmStatic
    fun isLimited(): Boolean {
        val count = PreferenceStore.getInt(KEY_COUNT, 0)
        if (count >= LIMIT_PER_DAY) return true
        PreferenceStore.putInt(KEY_COUNT, count + 1)
        return false
    }
}
