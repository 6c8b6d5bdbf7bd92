/*
 * Measures how long audio plays and persists the totals. A start call marks a monotonic timestamp,
 * and a later stop call converts the elapsed time to whole seconds. It adds them to today's and
 * per-book totals, saves the JSON to preferences and announces the new daily total. Today's
 * figures are cleared whenever the local date string differs from the stored one.
 */
package com.daltedex.literaturemodule.audio.utils

import android.os.SystemClock
import app.util.json.JsonUtils
import com.daltedex.dialer.base.account.user.UserInfoManager
import com.daltedex.library.utils.PreferenceStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

object AudioTimeTracker {
    private var timeInfo: AudioTimeInfo;
    private var startTime: Long = 0
    private var isTracking = false
    private var currentBookId = 0L

    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)

    init {
        val json = PreferenceStore.getString("book_audio_time_info")
        // Blank JSON, unparsable JSON and a null parse result all fall back to empty totals.
        timeInfo = try {
            if (json.isBlank()) {
                AudioTimeInfo()
            } else {
                JsonUtils.fromJson(json, AudioTimeInfo::class.java) ?: AudioTimeInfo()
            }
        } catch (e: Exception) {
            AudioTimeInfo()
        }
    }

    var debugAddTime: Long = PreferenceStore.getLong("book_audio_time_debug_add", 0L)
        set(value) {
            PreferenceStore.putLong("book_audio_time_debug_add", value)
            field = value
        }

    private fun accumulateListenTime() {
        if (startTime <= 0) return
        // Rounds elapsed milliseconds to seconds: 2600 ms gives 3, and 400 ms gives 0, in which
        // case nothing is recorded.
        val duration = ((SystemClock.elapsedRealtime() - startTime) / 1000f).roundToInt()
        if (duration <= 0) return

        // The date check runs after the duration is measured, so a session running past midnight
        // is counted wholly in the new day.
        resetIfNewDay()

        timeInfo.apply {
            todayAudioTime += duration
            // The per-book maps only grow while a positive book id is set.
            if (currentBookId > 0) {
                todayBookAudioTime[currentBookId] =
                    (todayBookAudioTime[currentBookId] ?: 0L) + duration
                totalBookAudioTime[currentBookId] =
                    (totalBookAudioTime[currentBookId] ?: 0L) + duration
            }
        }

        saveTimeInfo()
    }

    private fun getTodayListenTime(): Long {
        return timeInfo.todayAudioTime
    }

    private fun resetIfNewDay() {
        val today = dateFormat.format(Date())
        if (today != timeInfo.todayDate) {
            timeInfo.apply {
                todayAudioTime = 0
                todayBookAudioTime.clear()
                todayDate = today
            }
            debugAddTime = 0
            saveTimeInfo()
        }
    }

    private fun saveTimeInfo() {
        val json = JsonUtils.toJson(timeInfo)
        if (json != null) {
            PreferenceStore.putString("book_audio_time_info", json)
        }
    }

    /**
     * 获取今日有声书时长
     */
    fun getTodayAudioTime(): Long {
        resetIfNewDay()
        return getTodayListenTime()
    }

    /**
     * 重置所有收听时长
     */
    fun resetAll() {
        timeInfo = AudioTimeInfo()
        debugAddTime = 0
        saveTimeInfo()
        UserInfoManager.dispatchAgeChanged(0)
    }

    /**
     * 重置今日收听时长
     */
    fun resetToday() {
        timeInfo.todayAudioTime = 0
        timeInfo.todayBookAudioTime.clear()
        debugAddTime = 0
        saveTimeInfo()
        UserInfoManager.dispatchAgeChanged(0)
    }

    fun start() {
        // A second start while tracking keeps the first timestamp, so repeated calls don't shorten
        // the measured span.
        if (!isTracking) {
            isTracking = true
            startTime = SystemClock.elapsedRealtime()
        }
    }

    fun stop() {
        val oldTime = timeInfo.todayAudioTime
        accumulateListenTime()
        isTracking = false
        startTime = 0
        // The age-change event fires only when this stop actually added time.
        if (oldTime != timeInfo.todayAudioTime) {
            UserInfoManager.dispatchAgeChanged(getTodayListenTime().toInt())
        }
    }
}
