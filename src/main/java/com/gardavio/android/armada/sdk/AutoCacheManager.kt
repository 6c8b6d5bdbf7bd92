/*
 * Runs per-ad-space auto-cache windows with alarms that come back through AutoCacheReceiver.
 * updateConfig stores a CacheConfig and, when the window changes, scheduleIntervals either starts
 * the checker now or sets a start alarm. The start broadcast reaches setStopTime, which starts the
 * checker and sets a stop alarm. The stop broadcast reaches handleStopTime, which stops the
 * checker and plans the next window. While the checker runs, checkAndRefill calls initSpace when
 * the ad source reports nothing cached and re-arms the check alarm every time. All state lives in
 * HashMaps keyed by ad space on the instance from getInstance.
 */
package com.gardavio.android.armada.sdk

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Process
import com.gardavio.android.armada.sdk.AutoCacheReceiver.Companion.ACTION_CHECK_CACHE
import com.gardavio.android.armada.sdk.AutoCacheReceiver.Companion.ACTION_START_CACHE
import com.gardavio.android.armada.sdk.AutoCacheReceiver.Companion.ACTION_STOP_CACHE
import com.gardavio.android.armada.sdk.AutoCacheReceiver.Companion.EXTRA_AD_SPACE
import com.gardavio.android.armada.sdk.AutoCacheReceiver.Companion.EXTRA_STOP_TIME
import com.gardavio.android.armada.utility.ArmadaLog
import com.gardavio.android.armada.utility.TimeUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.HashMap
import java.util.Locale

class AutoCacheManager {
    /**
     * Created and registered on the application context by the first scheduleIntervals call, then
     * kept for every later ad space.
     */
    private var receiver: AutoCacheReceiver? = null
    private var alarmScheduler: AlarmScheduler? = null
    /**
     * A key here marks the checker for that ad space as running. checkAndRefill returns early for
     * ad spaces missing from this map, so a check alarm that fires after stopCacheChecker does
     * nothing.
     */
    private val checkPendingIntents = HashMap<Int, PendingIntent>()
    /**
     * Start and stop intents are kept so that a pending alarm can be cancelled before a new one is
     * set for the same ad space.
     */
    private val startPendingIntents = HashMap<Int, PendingIntent>()
    private val stopPendingIntents = HashMap<Int, PendingIntent>()
    /**
     * Counts refills tried in a row while the source reports no cache. It is reset to 0 when a
     * cache is reported or when the back-off hour begins.
     */
    private val refillCounts = HashMap<Int, Int>()
    private val configs = HashMap<Int, CacheConfig>()
    /**
     * Backs the config's daily limit and is incremented once per initSpace call made by
     * checkAndRefill.
     */
    private val limitCounter = DailyCounterStore()

    /**
     * A second call while the checker runs returns without touching alarms. The PendingIntent is
     * stored before checkAndRefill because checkAndRefill and scheduleCheck both read it back from
     * checkPendingIntents.
     */
    fun startCacheChecker(context: Context, adSpace: Int) {
        if (checkPendingIntents.containsKey(adSpace)) {
            return
        }
        if (ArmadaManager.isDebug) {
            val process: Int = Process.myPid()
            ArmadaLog.warn(AdConfig(adSpace), "start cache checker in process $process")
        }
        val intent = Intent()
        intent.action = ACTION_CHECK_CACHE
        intent.setPackage(context.packageName)
        intent.putExtra(EXTRA_AD_SPACE, adSpace)
        val pendingIntent = PendingIntent.getBroadcast(context, checkActionRequestCode(adSpace), intent, getPendingIntentFlags())
        checkPendingIntents[adSpace] = pendingIntent
        checkAndRefill(context, adSpace)
    }

    fun checkAndRefill(context: Context, adSpace: Int) {
        if (!checkPendingIntents.containsKey(adSpace)) {
            return
        }
        val adSource: AdGroupLoader? = ArmadaManager.getInstance().getAdSource(adSpace)
        val config: CacheConfig? = configs[adSpace]
        if (adSource == null || config == null) {
            return
        }
        if (ArmadaManager.isDebug) {
            val process: Int = Process.myPid()
            ArmadaLog.debugFromSource(AdConfig(adSpace), "checking cache in process $process")
        }
        // A positive maxDelay is logged as the time until the cache expires. The refill counter is
        // reset and the next check runs then, but never sooner than checkIntervalMs. For example,
        // 60000 is raised to 300000, while 900000 is kept.
        var delay: Long = adSource.maxDelay
        if (delay > 0) {
            if (ArmadaManager.isDebug) {
                ArmadaLog.debugFromSource(AdConfig(adSpace), "cache expires in ${delay}ms")
            }
            refillCounts[adSpace] = 0
            if (delay < checkIntervalMs) {
                delay = checkIntervalMs
            }
        } else {
            // A maxDelay of zero or less leads to a refill unless the current time is outside the
            // window or the daily limit is reached; either way the next check is in
            // checkIntervalMs.
            var refilled: Boolean = true
            val refillCount: Int = refillCounts[adSpace] ?: 0
            delay = checkIntervalMs
            val current: Long = TimeUtils.getTimeMillis()
            // A null result means the config has no intervals, which counts as being inside a
            // window at all times.
            val currentInterval: LongArray? = config.findIntervalOrNext(TimeUtils.getTimeMillis())
            if (currentInterval != null && (currentInterval[0] > current || currentInterval[1] < current)) {
                refilled = false
                if (ArmadaManager.isDebug) {
                    ArmadaLog.error(AdConfig(adSpace), "not in any auto cache interval, check aborted")
                }
            }
            // A limit of 0 or less means there is no daily cap.
            if (config.getLimit() > 0
                    && limitCounter.getDailyTimes(adSpace) >= config.getLimit()) {
                refilled = false
                if (ArmadaManager.isDebug) {
                    ArmadaLog.debugFromSource(AdConfig(adSpace), "will not auto cache for limit " + config.getLimit())
                }
            }
            if (refilled) {
                // With MAX_REFILL_TIMES at 3, three checks in a row call initSpace. The fourth
                // check skips it, resets the counter and waits 3600000 ms instead of 300000.
                if (refillCount < MAX_REFILL_TIMES) {
                    if (ArmadaManager.isDebug) {
                        ArmadaLog.debugFromSource(AdConfig(adSpace), "checkAndInit cache failed, try to refresh it")
                    }
                    ArmadaManager.getInstance().initSpace(context, adSpace)
                    refillCounts[adSpace] = refillCount + 1
                    limitCounter.incrementDailyTimes(adSpace)
                } else {
                    if (ArmadaManager.isDebug) {
                        ArmadaLog.warn(AdConfig(adSpace), "exceeds maximum refill times, checkAndInit it after an hour")
                    }
                    refillCounts[adSpace] = 0
                    delay = 60 * 60 * 1000L
                }
            }
        }
        // Every branch reaches this call, so a running checker always re-arms its alarm, even when
        // the refill was skipped.
        scheduleCheck(context, adSpace, delay)
    }

    /**
     * When either flag is false, the stored config is dropped and the checker stopped, but only if
     * a config had been stored. Otherwise the window is rescheduled only when it differs from the
     * old config's window.
     */
    fun updateConfig(context: Context, adSpace: Int, config: CacheConfig, autoCache: Boolean) {
        val newConfig: CacheConfig = config
        if (!newConfig.isEnabled() || !autoCache) {
            if (configs.containsKey(adSpace)) {
                if (ArmadaManager.isDebug) {
                    ArmadaLog.warn(AdConfig(adSpace), "updated config disables auto-cache")
                }
                configs.remove(adSpace)
                stopCacheChecker(ArmadaManager.hostContext, adSpace)
            }
            return
        }
        val current: Long = TimeUtils.getTimeMillis()
        val newInterval: LongArray?  = newConfig.findIntervalOrNext(current)
        val oldConfig: CacheConfig? = configs[adSpace]
        // The new config is stored before any scheduling, so checkAndRefill and the alarm handlers
        // read the new values.
        configs[adSpace] = newConfig
        if (oldConfig != null) {
            val oldInterval: LongArray? = oldConfig.findIntervalOrNext(current)
            var sameInterval: Boolean = true
            // Windows count as the same when both are null or when both have equal start and end.
            // For example, old [100, 200] against new [100, 250] triggers a reschedule, while a
            // changed limit alone does not.
            if ((newInterval == null || oldInterval == null ||
                            newInterval[0] != oldInterval[0] || newInterval[1] != oldInterval[1])
                    && (newInterval != null || oldInterval != null)) {
                sameInterval = false
            }
            if (oldConfig.getLimit() != newConfig.getLimit() && ArmadaManager.isDebug) {
                ArmadaLog.warn(AdConfig(adSpace), "auto-cache limit updated from ${oldConfig.getLimit()} to ${newConfig.getLimit()}")
            }
            if (!sameInterval) {
                if (ArmadaManager.isDebug) {
                    ArmadaLog.warn(AdConfig(adSpace), "auto-cache interval changed, reset...")
                }
                scheduleIntervals(context, adSpace, newInterval)
            }
        } else {
            scheduleIntervals(context, adSpace, newInterval)
        }
    }

    /**
     * Handles the start alarm; endTime is the window end carried by the start intent. A future
     * endTime starts the checker and sets a stop alarm at that time. A past endTime schedules the
     * window found from now instead. Zero or less starts the checker with no stop. Nothing happens
     * once the config has been removed.
     */
    fun setStopTime(context: Context, adSpace: Int, endTime: Long) {
        if (!configs.containsKey(adSpace)) {
            return
        }
        if (endTime > 0) {
            val current: Long = TimeUtils.getTimeMillis()
            if (endTime > current) {
                getInstance().startCacheChecker(context, adSpace)
                getInstance().scheduleStop(context, adSpace, endTime)
                return
            }
            if (ArmadaManager.isDebug) {
                ArmadaLog.error(AdConfig(adSpace), "already leave the scheduled interval, restart in another interval")
            }
            val newConfig: CacheConfig? = configs[adSpace]
            if (newConfig != null) {
                scheduleIntervals(context, adSpace, newConfig.findIntervalOrNext(current))
            }
        } else {
            getInstance().startCacheChecker(context, adSpace)
        }
    }

    /**
     * Handles the stop alarm. If the window found now has a different end and has already begun,
     * the checker keeps running and the stop moves to that window's end. For example, a stop for
     * 12:00 that arrives while the window is [11:30, 13:00] is moved to 13:00. Otherwise the
     * checker stops and the next window is scheduled.
     */
    fun handleStopTime(context: Context, adSpace: Int, endTime: Long) {
        val config: CacheConfig? = configs[adSpace]
        if (config == null || endTime <= 0) {
            return
        }
        val current: Long = TimeUtils.getTimeMillis()
        val interval: LongArray? = config.findIntervalOrNext(current)
        interval ?: return
        if (interval[1] != endTime && interval[0] <= current) {
            if (ArmadaManager.isDebug) {
                ArmadaLog.error(AdConfig(adSpace), "scheduled stop time already passed, stop at the end of current interval")
            }
            scheduleStop(context, adSpace, interval[1])
        } else {
            getInstance().stopCacheChecker(context, adSpace)

            // findIntervalAt gives a start taken from the interval itself, never the current time
            // that findIntervalOrNext can return.
            val nextInterval: LongArray? = config.findIntervalAt(TimeUtils.getTimeMillis())
            scheduleIntervals(context, adSpace, nextInterval)
        }
    }

    /**
     * Cancels the check alarm and clears the running mark; refill counts and the stored config are
     * kept.
     */
    fun stopCacheChecker(context: Context?, adSpace: Int) {
        if (!checkPendingIntents.containsKey(adSpace)) {
            return
        }
        if (ArmadaManager.isDebug) {
            val process: Int = Process.myPid()
            ArmadaLog.debugFromSource(AdConfig(adSpace), "stop cache checker in process $process")
        }
        cancelAlarm(getCheckIntent(adSpace))
        checkPendingIntents.remove(adSpace)
    }

    /**
     * Android 12 (S) and later require every PendingIntent to declare its mutability, so
     * FLAG_IMMUTABLE is added there. FLAG_UPDATE_CURRENT makes a later getBroadcast with the same
     * request code replace the extras of the existing intent.
     */
    @SuppressLint("NewApi")
    private fun getPendingIntentFlags(): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        } else PendingIntent.FLAG_UPDATE_CURRENT
    }

    /**
     * Each request code is the hash of the action name followed by the ad space, so the code
     * depends on both the action and the ad space.
     */
    private fun checkActionRequestCode(adSpace: Int): Int = "${ACTION_CHECK_CACHE}${adSpace}".hashCode()

    private fun startActionRequestCode(adSpace: Int): Int = "${ACTION_START_CACHE}${adSpace}".hashCode()

    private fun stopActionRequestCode(adSpace: Int): Int = "${ACTION_STOP_CACHE}${adSpace}".hashCode()

    private fun createStartIntent(context: Context, adSpace: Int, endTime: Long): PendingIntent {
        val pendingIntent: PendingIntent
        val intent = Intent()
        intent.action = ACTION_START_CACHE
        intent.putExtra(EXTRA_STOP_TIME, endTime)
        intent.putExtra(EXTRA_AD_SPACE, adSpace)
        intent.setPackage(context.packageName)
        pendingIntent = PendingIntent.getBroadcast(context, startActionRequestCode(adSpace), intent, getPendingIntentFlags())
        startPendingIntents[adSpace] = pendingIntent
        return pendingIntent
    }

    /**
     * The parameter named startTime is stored under EXTRA_STOP_TIME. scheduleStop passes its stop
     * time here, and handleStopTime later compares that value with the window end.
     */
    private fun createStopIntent(context: Context, adSpace: Int, startTime: Long): PendingIntent {
        val pendingIntent: PendingIntent
        val intent = Intent()
        intent.action = ACTION_STOP_CACHE
        intent.putExtra(EXTRA_AD_SPACE, adSpace)
        intent.putExtra(EXTRA_STOP_TIME, startTime)
        intent.setPackage(context.packageName)
        pendingIntent = PendingIntent.getBroadcast(context, stopActionRequestCode(adSpace), intent, getPendingIntentFlags())
        stopPendingIntents[adSpace] = pendingIntent
        return pendingIntent
    }

    /**
     * Here time is relative and is added to the current time. The existing check alarm is
     * cancelled before the new one is set.
     */
    private fun scheduleCheck(context: Context, adSpace: Int, time: Long) {
        val checkIntent: PendingIntent? = getCheckIntent(adSpace)
        if (ArmadaManager.isDebug) {
            ArmadaLog.debugFromSource(AdConfig(adSpace), "schedule a checkAndInit in ${time}ms")
        }
        cancelAlarm(checkIntent)
        setAlarm(TimeUtils.getTimeMillis() + time, checkIntent)
    }

    /**
     * stopTime is an absolute wall-clock time. It is passed straight to setAlarm
     * and carried as the stop extra.
     */
    private fun scheduleStop(context: Context, adSpace: Int, stopTime: Long) {
        // A stop alarm already pending for the ad space is cancelled and forgotten before the new
        // one is created, so only the latest stop time stays armed.
        if (stopPendingIntents.containsKey(adSpace)) {
            cancelAlarm(stopPendingIntents.remove(adSpace))
        }
        if (ArmadaManager.isDebug) {
            val formatTime: String = formatTime(stopTime)
            ArmadaLog.warn(AdConfig(adSpace), "cache will stop at $formatTime")
        }
        setAlarm(stopTime, createStopIntent(context, adSpace, stopTime))
    }

    /**
     * Resets the window for one ad space by cancelling its start and stop alarms first. A window
     * that has already begun starts the checker and sets a stop at its end. A future window sets a
     * start alarm at its start, and that alarm carries the window end.
     */
    private fun scheduleIntervals(context: Context, adSpace: Int, interval: LongArray?) {
        if (receiver == null) {
            receiver = AutoCacheReceiver()
            val filter = IntentFilter()
            filter.addAction(ACTION_START_CACHE)
            filter.addAction(ACTION_STOP_CACHE)
            filter.addAction(ACTION_CHECK_CACHE)
            // A receiver registered at runtime only gets broadcasts while this process is alive.
            context.applicationContext.registerReceiver(receiver, filter)
        }
        if (startPendingIntents.containsKey(adSpace)) {
            cancelAlarm(startPendingIntents.remove(adSpace))
        }
        if (stopPendingIntents.containsKey(adSpace)) {
            cancelAlarm(stopPendingIntents.remove(adSpace))
        }
        if (interval == null) {
            // no interval limits, start cache immediately
            if (ArmadaManager.isDebug) {
                ArmadaLog.warn(AdConfig(adSpace), "no interval limits, start cache now")
            }
            startCacheChecker(context, adSpace)
            return
        }
        val current: Long = TimeUtils.getTimeMillis()
        if (interval[0] <= current) {
            if (ArmadaManager.isDebug) {
                ArmadaLog.warn(AdConfig(adSpace), "in cache interval, start cache now")
            }
            startCacheChecker(context, adSpace)
            scheduleStop(context, adSpace, interval[1])
            return
        }
        if (ArmadaManager.isDebug) {
            val formatTime: String = formatTime(interval[0])
            ArmadaLog.warn(AdConfig(adSpace), "cache will start at $formatTime")
        }
        setAlarm(interval[0], createStartIntent(context, adSpace, interval[1]))
    }

    private fun getCheckIntent(adSpace: Int): PendingIntent? {
        return checkPendingIntents[adSpace]
    }

    /**
     * The scheduler is created on first use and shared with setAlarm.
     */
    private fun cancelAlarm(pendingIntent: PendingIntent?) {
        if (alarmScheduler == null) {
            alarmScheduler = AlarmScheduler()
        }
        alarmScheduler?.cancel(pendingIntent)
    }

    private fun setAlarm(time: Long, pendingIntent: PendingIntent?) {
        if (alarmScheduler == null) {
            alarmScheduler = AlarmScheduler()
        }
        alarmScheduler?.scheduleAlarm(time, pendingIntent)
    }

    /**
     * Used only in debug logs and formats in the default time zone, for example 03-14-09:30.
     */
    private fun formatTime(milliseconds: Long): String {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = milliseconds
        @SuppressLint("SimpleDateFormat") val formatter = SimpleDateFormat("MM-dd-HH:mm", Locale.ENGLISH)
        return formatter.format(calendar.time)
    }

    companion object {
        private var instance: AutoCacheManager? = null
        private val MAX_REFILL_TIMES: Int = 3
        /**
         * 300000 ms, which is the usual gap between checks and also the shortest wait when the
         * source reports an expiry.
         */
        private val checkIntervalMs = 5 * 60 * 1000L

        /**
         * The instance is created on the first call and reused after that, so the receiver and the
         * other callers share the same maps.
         */
        fun getInstance(): AutoCacheManager {
            if (Companion.instance == null) {
                Companion.instance = AutoCacheManager()
            }
            return Companion.instance!!
        }
    }

}
