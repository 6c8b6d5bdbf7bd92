/*
 * Counts the distinct calendar days on which recordActiveToday is called and measures how many
 * days have passed since the first one. The first date, last date and day count live in
 * PreferenceStore and are mirrored in fields whose private setters write the store before the
 * field, so reads come from memory. Dates are yyyy-MM-dd strings in the device's default time
 * zone, compared as plain strings. A separate debug increment is stored and returned but not added
 * to any count here.
 */
package com.daltedex.library.utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

object ActiveDayTracker {

    private val KEY_FIRST_ACTIVE_DATE = "joy_app_active_first_date"
    private val KEY_LAST_ACTIVE_DATE = "joy_app_active_last_date"
    private val KEY_ACTIVE_DAYS = "joy_app_active_days"
    private val KEY_DEBUG_ACTIVE_DAYS_DELTA = "joy_app_active_days_debug_add"

    /**
     * Locale.ROOT keeps the stored date strings independent of the device language.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)

    private var firstActiveDate = PreferenceStore.getString(KEY_FIRST_ACTIVE_DATE, "")
        private set(value) {
            PreferenceStore.putString(KEY_FIRST_ACTIVE_DATE, value)
            field = value
        }

    private var lastActiveDate = PreferenceStore.getString(KEY_LAST_ACTIVE_DATE, "")
        private set(value) {
            PreferenceStore.putString(KEY_LAST_ACTIVE_DATE, value)
            field = value
        }

    private var activeDays = PreferenceStore.getInt(KEY_ACTIVE_DAYS, 0)
        private set(value) {
            PreferenceStore.putInt(KEY_ACTIVE_DAYS, value)
            field = value
        }

    /**
     * Has no custom setter, so setDebugActiveDaysAdd writes the store itself before updating this
     * field.
     */
    private var debugActiveDaysAdd = PreferenceStore.getInt(KEY_DEBUG_ACTIVE_DAYS_DELTA, 0)

    fun getTodayDate() : String {
        val cal = Calendar.getInstance()
        return dateFormat.format(cal.time)
    }

    /**
     * The first call on a fresh store sets the first and last dates to today and raises the count
     * from 0 to 1, and further calls on the same date change nothing. Any different date string
     * adds one day, even an earlier date after a clock change.
     */
    fun recordActiveToday() {
        val today = getTodayDate()
        if (firstActiveDate.isBlank()) {
            firstActiveDate = today
        }
        if (lastActiveDate != today) {
            activeDays += 1
            lastActiveDate = today
        }
    }

    // debug功能，设置活跃天数的调试增量
    fun setDebugActiveDaysAdd(add : Int) {
        PreferenceStore.putInt(KEY_DEBUG_ACTIVE_DAYS_DELTA, add)
        debugActiveDaysAdd = add
    }

    // debug功能，返回活跃天数的调试增量
    fun getDebugActiveDaysAdd() = debugActiveDaysAdd

    // 返回用户实际活跃天数
    fun getActiveDays() = activeDays

    /** The days the app was opened on so far (same count as [getActiveDays]). */
    fun getLaunchDays() = activeDays

    // 返回自首次活跃以来的天数（含当天）
    fun getDaysSinceFirstActive() : Int {
        // With no first date yet, or a null parse result, the answer is 1, the same as on the
        // first active day.
        if (firstActiveDate.isBlank()) return 1
        val firstCal = Calendar.getInstance()
        val firstDate = dateFormat.parse(firstActiveDate) ?: return 1
        firstCal.time = firstDate
        firstCal[Calendar.HOUR_OF_DAY] = 0
        firstCal[Calendar.MINUTE] = 0
        firstCal[Calendar.SECOND] = 0
        firstCal[Calendar.MILLISECOND] = 0
        val todayCal = Calendar.getInstance()
        todayCal.time = dateFormat.parse(getTodayDate()) ?: Date()
        todayCal[Calendar.HOUR_OF_DAY] = 0
        todayCal[Calendar.MINUTE] = 0
        todayCal[Calendar.SECOND] = 0
        todayCal[Calendar.MILLISECOND] = 0
        // Both calendars are set to midnight and their zone offsets are added, so diff is whole
        // days. If the first active day was two days ago, the result is 2 + 1 = 3.
        val diff = (todayCal.timeInMillis + todayCal[Calendar.ZONE_OFFSET] + todayCal[Calendar.DST_OFFSET]) -
            (firstCal.timeInMillis + firstCal[Calendar.ZONE_OFFSET] + firstCal[Calendar.DST_OFFSET])
        return TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS).toInt() + 1
    }
}
