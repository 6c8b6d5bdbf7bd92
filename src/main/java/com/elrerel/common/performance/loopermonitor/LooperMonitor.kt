/*
 * Times every message dispatched on the main looper by installing a Printer, which the looper
 * calls once before and once after each message. A start call records the dispatch time and
 * notifies LagDetector and the listener. The matching finish call records the end, notifies
 * LagDetector, computes the message cost and the share of a recent time window spent dispatching,
 * and reports to the listener when either crosses its threshold. msgId ties the start and stop of
 * one message together and advances after each finish. Thresholds can be read from, or seeded
 * into, a monitor.config file when the constructor asks for it.
 */
package com.elrerel.common.performance.loopermonitor

import android.content.Context
import android.text.TextUtils
import android.util.Pair
import android.util.Printer
import com.elrerel.common.performance.PerformanceMonitor
import com.elrerel.common.performance.ReportChannel
import com.elrerel.common.performance.backgroundmonitor.utils.ProcessUtils
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.util.LinkedList
import java.util.Locale

class LooperMonitor(
    private val context: Context,
    private val config: LooperTracker.Config,
    private val monitorConfig: ReportChannel,
    private val lagListener: LooperEventListener?,
    shouldLoadConfig: Boolean
) {
    /**
     * Until start() sets this, the logger ignores looper output.
     */
    private var started = false
    /**
     * True between the before and after prints of one message; it relies on the two prints
     * alternating strictly.
     */
    private var inMessage = false

    private var dispatchStartNanos = 0L
    private var dispatchEndNanos = 0L

    /**
     * queue for calculate recentMsgUsage
     */
    private val recentMsgList = LinkedList<Pair<Long, Long>>()
    /**
     * Running sum of the durations held in recentMsgList, kept in step with every add and remove.
     */
    private var recentMsgTotalNanos = 0L


    private val lagTracker = LagDetector(config, lagListener, monitorConfig)
    /**
     * Identifies the message being dispatched; starts at 1 and increases by one after each
     * finished message.
     */
    private var msgId = 1L

    init {
        // Loading writes straight into the fields of the passed-in config object.
        if (shouldLoadConfig) {
            loadConfig()
        }
    }

    // The looper prints once before and once after each dispatched message
    private val messageLogger = Printer { looperLogMessage ->
        if (!started) {
            // Forcing false while stopped means the first print after start() is taken as a
            // message start.
            inMessage = false
        } else {
            inMessage = !inMessage

            if (inMessage) {
                startMessage()
            } else {
                finishMessage(looperLogMessage)
            }
        }
    }

    private fun startMessage() {
        dispatchStartNanos = System.nanoTime()
        lagTracker.onMessageStart(msgId, dispatchStartNanos)

        lagListener?.onMessageStart(msgId)
    }

    private fun loadConfig() {
        // Only the first line of the file is read, and it is parsed as one JSON object.
        var filePath = config.dirPath + File.separator + "monitor.config"

        var firstLine = FileUtils.readFirstLine(filePath)

        if (TextUtils.isEmpty(firstLine)) {
            // An empty first line makes the file get seeded with the current config values.
            FileUtils.writeFile(filePath, configToJson(config))
        } else {
            try {
                var json = JSONObject(firstLine)

                // JSON keys differ from field names: logThreshold fills freezeThreshold and
                // recentUsageThreshold fills dumpThreshold. optInt yields 0 for a missing key, so
                // an absent key sets that field to 0.
                config.samplingInterval = json.optInt("samplingInterval")
                config.freezeThreshold = json.optInt("logThreshold")
                config.methodLagThreshold = json.optInt("methodLagThreshold")
                config.dumpThreshold = json.optInt("recentUsageThreshold")
                config.recentUsageInterval = json.optInt("recentUsageInterval")
            } catch (e: JSONException) {
                // An unparsable file is deleted, and this run keeps the in-memory values.
                FileUtils.deleteFile(File(filePath))
            }

        }

    }

    fun pause() {
        lagTracker.resume()
    }

    fun stop() {
        lagTracker.pause()
    }

    fun start() {
        // Installed on every call, replacing any printer the main looper had; the started flag
        // only guards the lines below.
        context.mainLooper.setMessageLogging(messageLogger)
        if (started) return

        started = true

        lagTracker.pause()
    }

    private fun finishMessage(looperLogMessage: String) {
        dispatchEndNanos = System.nanoTime()

        lagTracker.onMessageStop(msgId, dispatchEndNanos)

        checkAndReport(looperLogMessage)

        msgId++
        lagListener?.onMessageStart(msgId)
    }

    private fun checkAndReport(looperLogMessage: String) {
        // Wall-clock dispatch time of this one message, converted to milliseconds.
        val cost = ProcessUtils.toMillis(dispatchEndNanos - dispatchStartNanos)
        val recentUsage = calculateRecentUsage(dispatchStartNanos, dispatchEndNanos)
        // Truncated to a whole percent, so a usage of 0.734 gives 73.
        val recentUsagePercent = (recentUsage * 100).toInt()
        val inFreezeLag = cost >= config.freezeThreshold
        val inIdle = recentUsagePercent > config.dumpThreshold


        // Reports when the message alone reached freezeThreshold or the recent window was busier
        // than dumpThreshold percent.
        if (inFreezeLag || inIdle) {

            if (lagListener != null) {

                var msg: String
                // The formatted line is built and sent only while the monitor is enabled; onIdle
                // below fires either way.
                if (PerformanceMonitor.getInstance().isEnabled) {
                    var cost = String.format(
                        Locale.US,
                        "cost=[%5.1f (%2d%%)]",
                        cost,
                        recentUsagePercent
                    )
                    // Strips the looper's finish prefix so only the handler and message details
                    // remain.
                    msg = String.format(
                        Locale.US,
                        "id=[%3d] %18s msg=[%s]",
                        msgId,
                        cost,
                        looperLogMessage.replace("<<<<< Finished to Handler ", "")
                    )
                    lagListener.onMessage(4, msg)
                }

                lagListener.onIdle(recentUsagePercent)
            }
        }
    }

    /**
     * calculate <i>recent msg usage</i> in {@link Config#recentUsageInterval}ms
     *
     */
    private fun calculateRecentUsage(
        dispatchStartNanos: Long,
        dispatchEndNanos: Long
    ): Double {
        // The window is recentUsageInterval milliseconds ending at this message's end; entries in
        // recentMsgList stay in dispatch order and do not overlap.
        val recentIntervalNanos = ProcessUtils.toNanos(config.recentUsageInterval.toLong())
        val recentTs = dispatchEndNanos - recentIntervalNanos

        // before recent interval
        if (dispatchStartNanos < recentTs) {
            // A message that began before the window covers all of it, so history is replaced by
            // one entry spanning the window and usage is 1.0.
            recentMsgList.clear()
            recentMsgList.add(Pair.create(recentTs, dispatchEndNanos))
            recentMsgTotalNanos = recentIntervalNanos
            return 1.0
        }

        // out of recent interval
        val outIt = recentMsgList.iterator()
        var trimmed: Pair<Long, Long>? = null
        // Drops entries that start before the window, stopping at the first one inside it. An
        // entry straddling the window start is removed whole, and its part inside the window is
        // re-added at the head.
        while (outIt.hasNext()) {
            val pair = outIt.next()
            val dispatchStart = pair.first
            val dispatchEnd = pair.second
            if (dispatchStart < recentTs) {
                outIt.remove()
                recentMsgTotalNanos -= dispatchEnd - dispatchStart
                if (dispatchEnd > recentTs) {
                    trimmed = Pair<Long, Long>(recentTs, dispatchEnd)
                }
            } else {
                break
            }
        }
        // trim head
        trimmed?.let { pair ->
            recentMsgList.addFirst(pair)
            recentMsgTotalNanos += pair.second - pair.first
        }
        if (recentMsgTotalNanos < 0) {
            // may never reach here
            recentMsgTotalNanos = 0L
        }

        // add msg
        recentMsgList.add(Pair.create(dispatchStartNanos, dispatchEndNanos))
        recentMsgTotalNanos += dispatchEndNanos - dispatchStartNanos

        // Example in milliseconds with a 1000 window: an end of 5000 gives recentTs 4000. With
        // entries (3800,4100) and (4500,4600) totalling 400, the first is dropped (-300) and
        // re-added as (4000,4100) (+100). The current (4700,5000) then adds 300, so 500/1000
        // returns 0.5.
        return recentMsgTotalNanos.toDouble() / recentIntervalNanos
    }

    private fun configToJson(config: LooperTracker.Config): String {
        var json = JSONObject()
        try {
            json.put("samplingInterval", config.samplingInterval)
            json.put("logThreshold", config.freezeThreshold)
            json.put("methodLagThreshold", config.methodLagThreshold)
            json.put("recentUsageThreshold", config.dumpThreshold)
            json.put("recentUsageInterval", config.recentUsageInterval)
        } catch (e: JSONException) {
            // An empty string is returned on failure, and loadConfig writes that string to the
            // file.
            return ""
        }

        return json.toString()
    }



    companion object {
    }
}
