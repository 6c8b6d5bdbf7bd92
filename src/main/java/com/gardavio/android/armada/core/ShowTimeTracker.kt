/*
 * Keeps the last show time of each ad type within each ad space in a two-level SparseArray keyed
 * by space, then type. record stamps the current time; getLastTime returns the time for one type
 * or the latest across the whole space, and 0 when nothing was recorded.
 */
package com.gardavio.android.armada.core

import android.util.SparseArray
import com.gardavio.android.armada.utility.TimeUtils

class ShowTimeTracker private constructor() {
    private val showTimes = SparseArray<SparseArray<Long>>()

    init {
        SparseArray<Long>()
    }

    fun record(adSpace: Int, adType: Int) {
        var map = showTimes.get(adSpace)
        if (map == null) {
            map = SparseArray()
            showTimes.put(adSpace, map)
        }
        map.put(adType, TimeUtils.getTimeMillis())
    }

    /**
     * Scans every type recorded for the space and returns the largest time.
     */
    fun getLastTime(adSpace: Int): Long {
        val map = showTimes.get(adSpace) ?: return 0
        var result: Long = 0
        for (i in 0 until map.size()) {
            val lastTime = map.valueAt(i)
            if (lastTime > result) {
                result = lastTime
            }
        }
        return result
    }

    fun getLastTime(adSpace: Int, adType: Int): Long {
        val map = showTimes.get(adSpace) ?: return 0
        val m = map.get(adType)
        return if (m == null) 0 else m
    }

    companion object {
        /**
         * A single shared instance, created on first access under a lock.
         */
        val instance: ShowTimeTracker by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            ShowTimeTracker()
        }
    }
}
