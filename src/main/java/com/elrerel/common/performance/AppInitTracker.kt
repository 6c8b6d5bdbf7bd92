/*
 * Keeps a per-day count of how often this tracker is constructed and stores it in a LifetimeStore.
 * Construction reads the saved time and count. It increments the count when the saved time falls
 * on today and otherwise resets it to 1, and in every case it stamps the current time.
 * getInitCount reads the result back.
 */
package com.elrerel.common.performance

import android.content.Context
import com.elrerel.common.performance.processlife.LifetimeStore
import java.util.Calendar

class AppInitTracker(context: Context, config: ReportChannel) {
    companion object SameDayChecker {
        private var sharedPrefs: LifetimeStore? = null

        /**
         * Compares year, month and day in the default time zone, so 23:59 and 00:01 on the next
         * day count as different days.
         */
        private fun isSameDay(lastSampleTime: Long): Boolean {
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = lastSampleTime
            val lastYear = calendar.get(Calendar.YEAR)
            val lastMonth = calendar.get(Calendar.MONTH)
            val lastDay = calendar.get(Calendar.DAY_OF_MONTH)
            calendar.timeInMillis = System.currentTimeMillis()
            val nowYear = calendar.get(Calendar.YEAR)
            val nowMonth = calendar.get(Calendar.MONTH)
            val nowDay = calendar.get(Calendar.DAY_OF_MONTH)
            return lastYear == nowYear && lastMonth == nowMonth && lastDay == nowDay
        }
    }

    fun getInitCount(): Int {
        // Gives 0 when no count was ever stored, and gives 1 only when no store exists.
        return sharedPrefs?.getInt(
            "last_application_init_count", 0) ?: 1
    }

    init {
        sharedPrefs = LifetimeStore(context, "monitor_compat_sharepreference")
        sharedPrefs?.let {
            val lastInitTime = it.getLongOrDefault("last_application_init_time", 0L)
            val lastInitCount = it.getInt("last_application_init_count", 0)
            if (lastInitTime == 0L) {
                it.putInt("last_application_init_count", 1)
                it.putLong("last_application_init_time", System.currentTimeMillis())
            } else if (isSameDay(lastInitTime))  {
                it.putInt("last_application_init_count", lastInitCount + 1)
                it.putLong("last_application_init_time", System.currentTimeMillis())
            } else {
                it.putInt("last_application_init_count", 1)
                it.putLong("last_application_init_time", System.currentTimeMillis())
            }
        }
    }
}
