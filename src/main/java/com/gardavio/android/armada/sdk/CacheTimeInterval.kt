/*
 * Parses an "HH:mm-HH:mm" string into start and end clock times and tests epoch times against them
 * in the device's default time zone. The getters place those clock times on the current local day
 * as epoch millis, the predicates read an epoch time's local hour and minute, and compareTo orders
 * intervals by start time only.
 */
package com.gardavio.android.armada.sdk

import com.gardavio.android.armada.utility.TimeUtils
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * 缓存时间周期
 *
 */
class CacheTimeInterval(private val intervalString: String) : Comparable<CacheTimeInterval> {

    private val startHour: Int
    private val endHour: Int
    private val startMinute: Int
    private val endMinute: Int

    init {
        // Trailing empty pieces are dropped, so "08:00-" or "08:00-12" fails a size check and
        // throws, while a non-numeric part throws NumberFormatException from toInt.
        val startAndEnd = intervalString.split("-".toRegex()).dropLastWhile { it.isEmpty() }
        if (startAndEnd.size != 2) {
            throw java.lang.IllegalArgumentException("incorrect auto cache interval format")
        }
        val start = startAndEnd[0].split(":".toRegex()).dropLastWhile { it.isEmpty() }
        val end = startAndEnd[1].split(":".toRegex()).dropLastWhile { it.isEmpty() }
        if (start.size != 2 || end.size != 2) {
            throw java.lang.IllegalArgumentException("incorrect auto cache interval format")
        }
        startHour = start[0].toInt()
        startMinute = start[1].toInt()
        endHour = end[0].toInt()
        endMinute = end[1].toInt()
    }

    fun getEndMillis(): Long {
        val offset = TimeZone.getDefault().rawOffset
        val time = TimeUtils.getTimeMillis() + offset
        // Shifts now by the raw zone offset, floors to local midnight, adds the end time and
        // shifts back; with an offset of +8h, "09:00-17:30" gives today's 17:30 local time in
        // epoch millis.
        return time - time % TimeUnit.DAYS.toMillis(1) +
            endHour * TimeUnit.HOURS.toMillis(1) +
            endMinute * TimeUnit.MINUTES.toMillis(1) -
            offset
    }

    fun getStartMillis(): Long {
        val offset = TimeZone.getDefault().rawOffset
        val time = TimeUtils.getTimeMillis() + offset
        return time - time % TimeUnit.DAYS.toMillis(1) +
            startHour * TimeUnit.HOURS.toMillis(1) +
            startMinute * TimeUnit.MINUTES.toMillis(1) -
            offset
    }

    override fun toString(): String {
        return intervalString
    }

    /**
     * 判断给定时间是否早于interval（小时与开始小时比较，分钟与结束分钟比较）
     *
     * @param timeMillis 要比较的时间的毫秒数
     * @return true: 给定时间早于interval
     */
    fun isBeforeEnd(timeMillis: Long): Boolean {
        val time = timeMillis + TimeZone.getDefault().rawOffset
        val hourOfDay = (time / TimeUnit.HOURS.toMillis(1) % 24).toInt()
        val minutesOfDay = (time / TimeUnit.MINUTES.toMillis(1) % 60).toInt()
        return hourOfDay < startHour || (hourOfDay == startHour && minutesOfDay < endMinute)
    }

    /**
     * 给定的时间是否在interval时间内
     *
     * @param timeMillis 要比较的时间的毫秒数
     * @return True：在Interval内
     */
    fun isInInterval(timeMillis: Long): Boolean {
        val time = timeMillis + TimeZone.getDefault().rawOffset
        // minutesOfDay is the minute within the hour (minutes since epoch mod 60), not minutes
        // since midnight.
        val hourOfDay = (time / TimeUnit.HOURS.toMillis(1) % 24).toInt()
        val minutesOfDay = (time / TimeUnit.MINUTES.toMillis(1) % 60).toInt()
        // Matches an hour between start and end, the start hour from startMinute on, or a distinct
        // end hour before endMinute; for "09:30-11:15", 10:05 and 11:10 match, 09:20 and 11:15 do
        // not.
        return (hourOfDay > startHour && hourOfDay < endHour) ||
            (hourOfDay == startHour && minutesOfDay >= startMinute && (hourOfDay != endHour || minutesOfDay < endMinute)) ||
            (hourOfDay == endHour && hourOfDay != startHour && minutesOfDay < endMinute)
    }

    override fun compareTo(other: CacheTimeInterval): Int {
        // Difference of start minutes since midnight: "08:30-..." against "09:00-..." gives 510 -
        // 540 = -30.
        return startHour * 60 + startMinute - (other.startHour * 60 + other.startMinute)
    }
}
