/*
 * Keeps one per-day count for each space. A counter is loaded lazily from the stat string that
 * ArmadaManager.remoteConfig stores for that space, and it is written back as JSON on each
 * increment. A counter whose stored date is not today's local date reads as zero, so counts
 * restart at the first access after the day changes.
 */
package com.gardavio.android.armada.sdk

import android.text.TextUtils
import org.json.JSONException
import org.json.JSONObject
import java.util.Calendar

/**
 * 每日次数记录
 */
class DailyCounterStore {

    /**
     * 每日次数记录
     */
    private inner class DailyCounter {
        var year: Int = 0
        var month: Int = 0
        var day: Int = 0
        var times: Int = 0

        fun resetToToday() {
            val calendar = Calendar.getInstance()
            year = calendar.get(Calendar.YEAR)
            month = calendar.get(Calendar.MONTH)
            day = calendar.get(Calendar.DATE)
            times = 0
        }

        fun toJsonString(): String? {
            val json = JSONObject()
            try {
                json.put("year", year)
                json.put("month", month)
                json.put("day", day)
                json.put("times", times)
                return json.toString()
            } catch (e: JSONException) {
                // will not happen, ignore
            }

            return null
        }

        /**
         * Returns false on empty or malformed JSON; fields already read may be overwritten, which
         * is harmless because the caller then resets to today.
         */
        fun loadFromJson(json: String?): Boolean {
            if (TextUtils.isEmpty(json)) {
                return false
            }
            try {
                val jsonObject = JSONObject(json)
                year = jsonObject.getInt("year")
                month = jsonObject.getInt("month")
                day = jsonObject.getInt("day")
                times = jsonObject.getInt("times")
            } catch (e: JSONException) {
                return false
            } catch (e: NullPointerException) {
                return false
            }
            return true
        }
    }

    /**
     * Cache of counters by space; a space is read from remoteConfig only on its first lookup.
     */
    private val dailyCounters = HashMap<Int, DailyCounter>()

    private fun getOrCreateCounter(space: Int): DailyCounter {
        var dailyCounter: DailyCounter? = dailyCounters[space]
        if (dailyCounter == null) {
            dailyCounter = DailyCounter()
            val remoteConfig = ArmadaManager.remoteConfig
            val hasLoaded = dailyCounter.loadFromJson(remoteConfig?.getStringStat(space))
            if (!hasLoaded) {
                dailyCounter.resetToToday()
            }
            dailyCounters[space] = dailyCounter
        }
        // A counter from an earlier day, such as day 14 with times 5 read on day 15, is reset to 0
        // here, but that reset is persisted only by the next increment.
        val calendar = Calendar.getInstance()
        if (dailyCounter.year != calendar.get(Calendar.YEAR)
            || dailyCounter.month != calendar.get(Calendar.MONTH)
            || dailyCounter.day != calendar.get(Calendar.DATE)
        ) {
            dailyCounter.resetToToday()
        }
        return dailyCounter
    }

    fun getDailyTimes(space: Int): Int {
        return getOrCreateCounter(space).times
    }

    fun incrementDailyTimes(space: Int) {
        val dailyCounter = getOrCreateCounter(space)
        val calendar = Calendar.getInstance()
        // Repeats the date check, which changes anything only if the day turns between the two
        // Calendar reads.
        if (dailyCounter.year != calendar.get(Calendar.YEAR)
            || dailyCounter.month != calendar.get(Calendar.MONTH)
            || dailyCounter.day != calendar.get(Calendar.DATE)
        ) {
            dailyCounter.resetToToday()
        }
        dailyCounter.times++
        dailyCounter.toJsonString()?.let {
            // Without remoteConfig, the new count lives only in the in-memory map.
            ArmadaManager.remoteConfig?.setStringStat(space, it)
        }
    }
}
