package com.daltedex.library.utils

import java.util.Calendar
import java.util.Date
import java.util.Locale

object DateUtils2 {
    /**
     * Get the timestamp for the start of the day offset by the given amount of days.
     * @param offset The offset in days from current day. Positive for future, negative for past.
     * @return The timestamp in milliseconds for the start of the offset day.
     */
    fun getStartOfDayOffsetMillis(offset: Int): Long {
        val date = Date(System.currentTimeMillis())
        val calendar = Calendar.getInstance()
        calendar.time = date
        calendar.add(Calendar.DATE, offset)
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        // MILLISECOND is reset too, so the result is exactly local midnight.
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.getTime().getTime()
    }

    /**
     * Get the timestamp for tomorrow's start (today's end)
     * @return The timestamp in milliseconds for the start of tomorrow.
     */
    fun getTomorrowStartMillis(): Long {
        val date = Date(System.currentTimeMillis())
        val calendar = Calendar.getInstance()
        calendar.time = date
        calendar.add(Calendar.DATE, 1)
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        // Milliseconds are cleared here too.
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.getTime().getTime()
    }

    /**
     * Get the time left until the start of tomorrow.
     * @return The time in milliseconds from now until the start of tomorrow.
     */
    val millisUntilTomorrow: Long
        @JvmName("millisUntilTomorrowValue") get() {
            val tomorrow = Calendar.getInstance()
            tomorrow.add(Calendar.DATE, 1)
            tomorrow.set(Calendar.HOUR_OF_DAY, 0)
            tomorrow.set(Calendar.MINUTE, 0)
            tomorrow.set(Calendar.SECOND, 0)
            tomorrow.set(Calendar.MILLISECOND, 0)
            // Both calendars use the default time zone, so across a DST change the remaining time
            // reflects a 23- or 25-hour day.
            val now = Calendar.getInstance()
            return tomorrow.timeInMillis - now.timeInMillis
        }

    /**
     * Get GMT offset string.
     * @return The GMT offset string.
     */
    val gmtOffsetString: String
        get() {
            val calendar = Calendar.getInstance()
            val offsetInMillis = calendar[Calendar.ZONE_OFFSET] + calendar[Calendar.DST_OFFSET]
            // Integer division truncates toward zero: +5:30 (19,800,000 ms) gives 5 hours; the
            // remaining 30 minutes are shown after the colon.
            val offsetHours = offsetInMillis / (1000 * 60 * 60L)
            val offsetMinutes = Math.abs(offsetInMillis / (1000 * 60L)) % 60
            // %+03d always prints a sign and pads to two digits, e.g. 8 becomes "+08".
            var offsetString = String.format(Locale.US, "%+03d:%02d", offsetHours, offsetMinutes)
            return "GMT$offsetString"
        }

    /** [gmtOffsetString] as the request models call it. */
    @JvmName("readGmtOffsetString")
    fun getGmtOffsetString(): String = gmtOffsetString

    /** Milliseconds from now to the start of tomorrow. */
    fun getMillisUntilTomorrow(): Long = getTomorrowStartMillis() - System.currentTimeMillis()
}
