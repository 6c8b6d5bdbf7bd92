/*
 * Turns timestamps, second counts and ISO 8601 style duration strings into day counts, clock texts
 * and labels. Day logic uses the device's default time zone through Calendar: startOfDay feeds
 * daysBetween, which feeds daysFromNow and getDayAndTime. The three duration methods share one
 * parse: keep what follows the leading P up to any T, then read the Y, M, W and D counts with
 * separate regexes. formatDate, formatMonthDay and formatShortDate take seconds, not milliseconds.
 */
package com.daltedex.literaturemodule.utils

import com.daltedex.library.utils.ResUtils
import com.daltedex.literaturemodule.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object DateTimeUtils {
    /**
     * Both ends are cut to local midnight first, so 23:00 on one day and 01:00 on the next give 1.
     * A start later than the end gives a negative count.
     */
    fun daysBetween(start: Long, end: Long): Int {
        val startDay = startOfDay(start)
        val endDay = startOfDay(end)
        val diff = endDay - startDay
        // Rounded so that a 23h or 25h day across a DST change still counts as one day
        return Math.round(diff / (24 * 60 * 60 * 1000).toDouble()).toInt()
    }

    /**
     * Compares year, month and day of month in the default time zone, so the same pair of instants
     * can give different answers in different zones.
     */
    fun isSameDay(time1: Long, time2: Long): Boolean {
        val cal1 = Calendar.getInstance()
        cal1.timeInMillis = time1
        val cal2 = Calendar.getInstance()
        cal2.timeInMillis = time2

        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) &&
                cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH)
    }

    /**
     * Hours are not wrapped at 24. For example, 3725 seconds gives "01 : 02 : 05", with spaces
     * around each colon.
     */
    fun formatHoursMinutesSeconds(totalSeconds: Long): String {
        val hours = totalSeconds / 3600
        val minutes = (totalSeconds % 3600) / 60
        val seconds = totalSeconds % 60
        return "%02d : %02d : %02d".format(hours, minutes, seconds)
    }

    /**
     * A past start gives a positive count and a future start a negative one, counted in calendar
     * days rather than 24-hour spans.
     */
    fun daysFromNow(startTimeMillis: Long): Int {
        val now = System.currentTimeMillis()
        return daysBetween(startTimeMillis, now)
    }

    fun isToday(timestampMillis: Long): Boolean {
        return isSameDay(timestampMillis, System.currentTimeMillis())
    }

    /**
     * The time part is always 24-hour HH:mm in the default time zone, paired with the day count
     * from daysFromNow.
     */
    fun getDayAndTime(timestampMillis: Long): Pair<Int, String> {
        val day = daysFromNow(timestampMillis)
        val timeStr =
            SimpleDateFormat("HH:mm", Locale.US).format(Date(timestampMillis))
        return Pair(day, timeStr)
    }

    fun startOfDay(millis: Long): Long {
        val cal = Calendar.getInstance()
        cal.timeInMillis = millis
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        return cal.timeInMillis
    }

    fun getTodayDate(): String {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
        return dateFormat.format(Date())
    }


    /**
     * Minutes are not wrapped into hours, so 3725 seconds gives "62:05".
     */
    fun formatMinutesSeconds(totalSeconds: Long): String {
        val minutes = totalSeconds / 60
        val seconds = totalSeconds % 60
        return "%02d:%02d".format(minutes, seconds)
    }

    /**
     * Null or 0 gives an empty string. Any other value is taken as seconds and multiplied by 1000
     * before formatting in the default time zone.
     */
    fun formatDate(timeStamp: Long?): String {
        if (timeStamp == null || timeStamp == 0L) {
            return ""
        }
        val realTimeStamp = timeStamp * 1000
        val date = Date(realTimeStamp)
        val sdf = SimpleDateFormat("MM/dd/yyyy", Locale.US)
        return sdf.format(date)
    }

    /**
     * Adds the days through Calendar, so month and year rollovers follow the calendar, then sets
     * hour, minute and second to zero.
     */
    fun addDays(timestamp: Long, days: Int): Long {
        return Calendar.getInstance().apply {
            time = Date(timestamp)
            add(Calendar.DAY_OF_MONTH, days)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
        }.time.time
    }


    /**
     * Same arithmetic as formatHoursMinutesSeconds but without spaces: 3725 gives "01:02:05".
     */
    fun formatClock(totalSeconds: Long): String {
        val hours = totalSeconds / 3600
        val minutes = (totalSeconds % 3600) / 60
        val seconds = totalSeconds % 60

        return String.format("%02d:%02d:%02d", hours, minutes, seconds)
    }


    // ISO 8601 Duration
    fun parseDurationWithUnit(durationStr: String): Pair<Int, String> {
        // A string that does not start with P yields (0, ""), the same result as a duration with
        // no date units.
        if (!durationStr.startsWith("P")) {
            return Pair(0, "")
        }

        // Only the part before T is kept, so an M here always means months. A time-only value such
        // as "PT5H" gives (0, "").
        val rawDurationPart = durationStr.substringAfter("P").split("T")[0]

        // 正则表达式提取出各个时间单位
        val yearsStr = Regex("(\\d+)Y").find(rawDurationPart)?.groupValues?.get(1)?.toInt() ?: 0
        // Each regex takes its first match. A digit run too large for Int makes toInt throw
        // NumberFormatException.
        val monthsStr = Regex("(\\d+)M").find(rawDurationPart)?.groupValues?.get(1)?.toInt() ?: 0
        val weeksStr = Regex("(\\d+)W").find(rawDurationPart)?.groupValues?.get(1)?.toInt() ?: 0
        val daysStr = Regex("(\\d+)D").find(rawDurationPart)?.groupValues?.get(1)?.toInt() ?: 0

        // For each unit, the label resource switches when the count is above 1, so 0 and 1 share a
        // label.
        val yearStr =
            ResUtils.getString2(if (yearsStr > 1) R.string.joy_no_ad_card_044 else R.string.joy_no_ad_card_031)
        val monthStr =
            ResUtils.getString2(if (monthsStr > 1) R.string.joy_no_ad_card_045 else R.string.joy_no_ad_card_032)
        val weekStr =
            ResUtils.getString2(if (weeksStr > 1) R.string.joy_no_ad_card_046 else R.string.joy_no_ad_card_033)
        val dayStr =
            ResUtils.getString2(if (daysStr > 1) R.string.joy_no_ad_card_047 else R.string.joy_no_ad_card_034)

        // Only the largest non-zero unit is returned: "P1Y2M" gives 1 with the year label and
        // drops the months.
        return when {
            yearsStr > 0 -> Pair(yearsStr, yearStr)
            monthsStr > 0 -> Pair(monthsStr, monthStr)
            weeksStr > 0 -> Pair(weeksStr, weekStr)
            daysStr > 0 -> Pair(daysStr, dayStr)
            else -> Pair(0, "")
        }
    }

    fun getTodayCompact(): String {
        val dateFormat = SimpleDateFormat("yyyyMMdd", Locale.ROOT)
        return dateFormat.format(Date())
    }

    fun formatMonthDay(timeStamp: Long?): String {
        if (timeStamp == null || timeStamp == 0L) {
            return ""
        }
        val realTimeStamp = timeStamp * 1000
        val date = Date(realTimeStamp)
        val sdf = SimpleDateFormat("MM/dd", Locale.US)
        return sdf.format(date)
    }

    /**
     * M.d drops leading zeros, so the fifth of March prints as 3.5.
     */
    fun formatShortDate(timeStamp: Long?): String {
        if (timeStamp == null || timeStamp == 0L) {
            return ""
        }
        val realTimeStamp = timeStamp * 1000
        val date = Date(realTimeStamp)
        val sdf = SimpleDateFormat("M.d", Locale.US)
        return sdf.format(date)
    }

    /**
     * Unlike parseDurationWithUnit, this appends every non-zero unit, in year, month, week, day
     * order, after a leading slash. It always uses the 031 to 034 label resources.
     */
    fun formatDurationSuffix(durationStr: String): String {
        // 提取 P 开头后的时间部分
        if (!durationStr.startsWith("P")) {
            return ""
        }

        val rawDurationPart = durationStr.substringAfter("P").split("T")[0]

        // 正则表达式提取出各个时间单位
        val yearsStr = Regex("(\\d+)Y").find(rawDurationPart)?.groupValues?.get(1)?.toInt() ?: 0
        val monthsStr = Regex("(\\d+)M").find(rawDurationPart)?.groupValues?.get(1)?.toInt() ?: 0
        val weeksStr = Regex("(\\d+)W").find(rawDurationPart)?.groupValues?.get(1)?.toInt() ?: 0
        val daysStr = Regex("(\\d+)D").find(rawDurationPart)?.groupValues?.get(1)?.toInt() ?: 0

        // A count of 1 is left out, so "P1M" gives "/" followed by the month label, while "P3M"
        // puts 3 before that label.
        val yearsForRes = if (yearsStr > 1) yearsStr.toString() else ""
        val monthsForRes = if (monthsStr > 1) monthsStr.toString() else ""
        val weeksForRes = if (weeksStr > 1) weeksStr.toString() else ""
        val daysForRes = if (daysStr > 1) daysStr.toString() else ""

        // With no date units the result is just "/", which trim keeps. Units follow each other
        // with no separator.
        return buildString {
            append("/")
            if (yearsStr > 0) {
                append(yearsForRes + ResUtils.getString2(R.string.joy_no_ad_card_031))
            }
            if (monthsStr > 0) {
                append(monthsForRes + ResUtils.getString2(R.string.joy_no_ad_card_032))
            }
            if (weeksStr > 0) {
                append(weeksForRes + ResUtils.getString2(R.string.joy_no_ad_card_033))
            }
            if (daysStr > 0) {
                append(daysForRes + ResUtils.getString2(R.string.joy_no_ad_card_034))
            }
        }.trim()
    }

    /**
     * Works like formatDurationSuffix, but every unit shows its count, a space and the label
     * chosen as in parseDurationWithUnit. Units run together with no separator, and a string with
     * no date units gives an empty string.
     */
    fun formatDurationText(durationStr: String): String {
        // 提取 P 开头后的时间部分
        if (!durationStr.startsWith("P")) {
            return ""
        }

        val rawDurationPart = durationStr.substringAfter("P").split("T")[0]

        // 正则表达式提取出各个时间单位
        val yearsStr = Regex("(\\d+)Y").find(rawDurationPart)?.groupValues?.get(1)?.toInt() ?: 0
        val monthsStr = Regex("(\\d+)M").find(rawDurationPart)?.groupValues?.get(1)?.toInt() ?: 0
        val weeksStr = Regex("(\\d+)W").find(rawDurationPart)?.groupValues?.get(1)?.toInt() ?: 0
        val daysStr = Regex("(\\d+)D").find(rawDurationPart)?.groupValues?.get(1)?.toInt() ?: 0

        val yearStr =
            ResUtils.getString2(if (yearsStr > 1) R.string.joy_no_ad_card_044 else R.string.joy_no_ad_card_031)
        val monthStr =
            ResUtils.getString2(if (monthsStr > 1) R.string.joy_no_ad_card_045 else R.string.joy_no_ad_card_032)
        val weekStr =
            ResUtils.getString2(if (weeksStr > 1) R.string.joy_no_ad_card_046 else R.string.joy_no_ad_card_033)
        val dayStr =
            ResUtils.getString2(if (daysStr > 1) R.string.joy_no_ad_card_047 else R.string.joy_no_ad_card_034)

        return buildString {
            if (yearsStr > 0) {
                append("$yearsStr $yearStr")
            }
            if (monthsStr > 0) {
                append("$monthsStr $monthStr")
            }
            if (weeksStr > 0) {
                append("$weeksStr $weekStr")
            }
            if (daysStr > 0) {
                append("$daysStr $dayStr")
            }
        }.trim()
    }


    /** Callers written against a singleton accessor reach the object through this. */
    val instance: DateTimeUtils
        get() = this
}
