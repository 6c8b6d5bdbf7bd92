/*
 * Counts reading time in seconds and unlocks, using one shared ReadTimeInfo that is loaded from
 * preferences on first use and saved back as JSON after each change. Reading is bracketed by
 * startReading or markReadingStarted and by stopReading. Each saveReadTime checkpoint adds the
 * seconds since readStartTime, capped at 30, to today's total and to the current book's daily and
 * lifetime totals, and also reports them to ContinueReadGiftDelegate. Daily counters are cleared
 * lazily by resetIfNewDay, which most getters and writers call first. setCurrentBookId must run
 * before a checkpoint for that time to count toward a book.
 */
package com.daltedex.literaturemodule.book.read.util

import android.os.SystemClock
import app.util.json.JsonUtils
import com.daltedex.dialer.base.account.user.UserInfoManager
import com.daltedex.library.utils.PreferenceStore
import com.daltedex.literaturemodule.welfare.delegate.ContinueReadGiftDelegate
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

object ReadTimeTracker {
    /** The tracker itself, for callers that ask for the shared instance. */
    @JvmStatic
    val instance: ReadTimeTracker
        get() = this


    /**
     * The fixed pattern and Locale.ROOT keep the stored todayDate comparable no matter the device
     * locale.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)

    /**
     * Blank JSON, a null parse result or any parse exception all fall back to an empty
     * ReadTimeInfo.
     */
    private var readTimeInfo: ReadTimeInfo = try {
        val json = PreferenceStore.getString("book_read_time_info")
        if (json.isBlank()) ReadTimeInfo() else JsonUtils.fromJson(json, ReadTimeInfo::class.java) ?: ReadTimeInfo()
    } catch (e: Exception) {
        ReadTimeInfo()
    }

    private var debugAddTime: Long = PreferenceStore.getLong("book_read_time_debug_add", 0L)

    private var readingStarted = false
    private var readStartTime = 0L
    private var currentBookId = 0L

    private fun saveReadTime() {
        // A start time of zero means no open segment, for example right after stopReading, so
        // nothing is added.
        if (readStartTime <= 0) return

        // Seconds since the last checkpoint, at most 30 per checkpoint
        val readTime = ((SystemClock.elapsedRealtime() - readStartTime) / 1000f).roundToInt()
            .coerceAtMost(30)

        if (readTime <= 0) return

        // The delegate gets the time before the day reset, and also when no book is set.
        ContinueReadGiftDelegate.addReadTime(currentBookId, readTime)

        // Runs before adding so that time lands in the current day's counters and not in the
        // previous day's.
        resetIfNewDay()
        readTimeInfo.todayReadTime += readTime

        // Ids of zero or less add only to the daily total.
        if (currentBookId > 0) {
            val todayBookTime = readTimeInfo.todayBookReadTime[currentBookId] ?: 0L
            readTimeInfo.todayBookReadTime[currentBookId] = todayBookTime + readTime

            val totalTime = readTimeInfo.totalBookReadTime[currentBookId] ?: 0L
            readTimeInfo.totalBookReadTime[currentBookId] = totalTime + readTime

            // A book read for five minutes or more in total counts as deeply read
            if (totalTime + readTime >= 5 * 60) {
                readTimeInfo.lastDeepReadBook = currentBookId
            }
        }

        persist()
    }

    private fun resetIfNewDay() {
        val today = dateFormat.format(Date())
        if (today != readTimeInfo.todayDate) {
            readTimeInfo.todayReadTime = 0L
            readTimeInfo.todayUnlockTimes = 0
            readTimeInfo.todayBookReadTime.clear()
            readTimeInfo.todayBookUnlockTimes.clear()
            readTimeInfo.todayDate = today
            // A new day also clears the debug added time.
            setDebugAddTime(0L)
            persist()
        }
    }

    private fun persist() {
        val json = JsonUtils.toJson(readTimeInfo)
        if (json != null) {
            PreferenceStore.putString("book_read_time_info", json)
        }
    }

    fun stopReading() {
        val oldTime = readTimeInfo.todayReadTime
        saveReadTime()
        readingStarted = false
        readStartTime = 0L
        // Listeners are notified with today's total only when this checkpoint actually added time.
        if (oldTime != readTimeInfo.todayReadTime) {
            UserInfoManager.dispatchGenderChanged(readTimeInfo.todayReadTime.toInt())
        }
    }

    fun setCurrentBookId(bookId: Long) {
        currentBookId = bookId
    }

    fun getDebugAddTime(): Long {
        return debugAddTime
    }

    fun getTodayReadTime(): Long {
        // The reset runs first so that a value from a previous day is never returned.
        resetIfNewDay()
        return readTimeInfo.todayReadTime
    }

    /** [getTodayReadTime] as a property, for callers that read it so. */
    val todayReadTime: Long
        @JvmName("todayReadTimeValue") get() = getTodayReadTime()

    fun getTodayUnlockTimes(): Int {
        resetIfNewDay()
        return readTimeInfo.todayUnlockTimes
    }

    /**
     * Closes any open segment before restarting the clock. It does not set readingStarted.
     */
    fun startReading() {
        saveReadTime()
        readStartTime = SystemClock.elapsedRealtime()
    }

    /**
     * Replaces everything, including lastDeepReadBook, and the empty todayDate makes the next
     * resetIfNewDay treat the data as a new day.
     */
    fun reset() {
        readTimeInfo = ReadTimeInfo()
        setDebugAddTime(0L)
        persist()
        UserInfoManager.dispatchGenderChanged(0)
    }

    /**
     * Also clears lifetime per-book totals, but keeps lastDeepReadBook and todayDate.
     */
    fun clearToday() {
        readTimeInfo.todayReadTime = 0L
        readTimeInfo.todayUnlockTimes = 0
        readTimeInfo.todayBookReadTime.clear()
        readTimeInfo.todayBookUnlockTimes.clear()
        readTimeInfo.totalBookReadTime.clear()
        setDebugAddTime(0L)
        persist()
        UserInfoManager.dispatchGenderChanged(0)
    }

    fun markReadingStarted() {
        // Only the first call takes effect until stopReading clears the flag.
        if (!readingStarted) {
            readingStarted = true
            readStartTime = SystemClock.elapsedRealtime()
        }
    }

    fun getLastDeepReadBook(): Long? {
        return readTimeInfo.lastDeepReadBook
    }

    fun getTodayBookReadTime(bookId: Long): Long {
        resetIfNewDay()
        return readTimeInfo.todayBookReadTime[bookId] ?: 0L
    }

    fun getTodayBookUnlockTimes(bookId: Long): Int {
        resetIfNewDay()
        return readTimeInfo.todayBookUnlockTimes[bookId] ?: 0
    }

    /**
     * Lifetime totals are not scoped to a day, so no reset is needed here.
     */
    fun getTotalBookReadTime(bookId: Long): Long {
        return readTimeInfo.totalBookReadTime[bookId] ?: 0L
    }

    fun setDebugAddTime(addTime: Long) {
        PreferenceStore.putLong("book_read_time_debug_add", addTime)
        this.debugAddTime = addTime
    }

    /**
     * The daily total always increases, and the per-book count increases only for positive ids.
     */
    fun recordUnlock(bookId: Long) {
        resetIfNewDay()
        readTimeInfo.todayUnlockTimes = (readTimeInfo.todayUnlockTimes) + 1
        if (bookId > 0) {
            val todayBookUnlockTimes = readTimeInfo.todayBookUnlockTimes[bookId] ?: 0
            readTimeInfo.todayBookUnlockTimes[bookId] = todayBookUnlockTimes + 1
        }
        persist()
    }
}
