/*
 * Holds the auto-cache settings for one ad space: an enabled flag, a daily refill limit and a
 * sorted list of CacheTimeInterval windows. It is built either from request options or from a
 * server config response. AutoCacheManager asks findIntervalOrNext and findIntervalAt for a
 * [start, end] pair in milliseconds. When no window fits, the result wraps to the first window on
 * the next day.
 */
package com.gardavio.android.armada.sdk

import android.text.TextUtils
import com.gardavio.android.armada.api.AdRequestOptions
import com.gardavio.android.armada.http.AdConfig as ConfigResponse
import java.util.ArrayList
import java.util.concurrent.TimeUnit

class CacheConfig {
    /**
     * The list is sorted after parsing by CacheTimeInterval's own ordering, so the search loops
     * test windows in that order and index 0 is the first of them.
     */
    private val intervals: ArrayList<CacheTimeInterval> = ArrayList()
    private var enabled: Boolean = false
    private var limit: Int = 0

    constructor(testConfig: AdRequestOptions) {
        enabled = testConfig.isAutoRefill()

        val timeArray = testConfig.getKeywords()
        if (timeArray != null) {
            for (t in timeArray) {
                try { intervals.add(CacheTimeInterval(t)) } catch (e: Exception) { e.printStackTrace() }
            }
            this.intervals.sort()
        }

        limit = testConfig.getTimeout()

    }

    constructor(responseData: ConfigResponse) {
        enabled = responseData.autoCache

        val rbTimeStr: String? = responseData.rbTime
        if (rbTimeStr != null) {
            // Entries are split on commas and trailing empty entries are dropped, so "a,b," gives
            // two entries. An entry that CacheTimeInterval rejects is printed and skipped.
            val timeArray: Array<String> = rbTimeStr.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            for (t in timeArray) {
                try { intervals.add(CacheTimeInterval(t)) } catch (e: Exception) { e.printStackTrace() }
            }
            this.intervals.sort()
        }

        val rbLimit: String? = responseData.rbLimit
        if (!TextUtils.isEmpty(rbLimit)) {
            // An unparseable limit leaves the value at 0, which AutoCacheManager treats as no
            // daily cap.
            try { limit = rbLimit!!.toInt() } catch (e: NumberFormatException) { e.printStackTrace() }
        }
    }

    fun isEnabled(): Boolean = this.enabled

    /**
     * Returns the first window in list order that passes isBeforeEnd, with its own bounds, or one
     * that passes isInInterval, starting at currentTime instead. With no match it returns the
     * first window moved forward by 86400000 ms. It returns null only when there are no windows.
     */
    fun findIntervalOrNext(currentTime: Long): LongArray? {
        if (intervals.isEmpty()) {
            return null
        }
        val interval = LongArray(2)
        for (i in intervals) {
            if (i.isBeforeEnd(currentTime)) {
                interval[0] = i.getStartMillis()
                interval[1] = i.getEndMillis()
                return interval
            }
            if (i.isInInterval(currentTime)) {
                interval[0] = currentTime
                interval[1] = i.getEndMillis()
                return interval
            }
        }
        // schedule to next day
        val firstInterval: CacheTimeInterval = intervals.get(0)
        val oneDay: Long = TimeUnit.DAYS.toMillis(1)
        interval[0] = firstInterval.getStartMillis() + oneDay
        interval[1] = firstInterval.getEndMillis() + oneDay
        return interval
    }

    fun findIntervalAt(currentTime: Long): LongArray? {
        if (intervals.isEmpty()) {
            return null
        }
        val interval = LongArray(2)
        for (i in intervals) {
            if (i.isBeforeEnd(currentTime)) {
                interval[0] = i.getStartMillis()
                interval[1] = i.getEndMillis()
                return interval
            }
        }
        // schedule to next day
        val firstInterval: CacheTimeInterval = intervals[0]
        val oneDay: Long = TimeUnit.DAYS.toMillis(1)
        interval[0] = firstInterval.getStartMillis() + oneDay
        interval[1] = firstInterval.getEndMillis() + oneDay
        return interval
    }

    fun getLimit(): Int = this.limit
}
