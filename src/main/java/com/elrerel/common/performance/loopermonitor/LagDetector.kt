/*
 * Watches main-looper messages for freezes and slow methods by sampling them from a background
 * thread. The caller reports each message through onMessageStart and onMessageStop, which record
 * the current id and timing. While a message runs, SamplingThread wakes about every
 * samplingInterval ms, and runCheck compares the elapsed time with the thresholds, feeds each
 * LooperSnapshot in pendingSnaps and reports through the listener. When a message ends with a
 * snapshot still pending for it, onMessageStop sets forceCheckId and notifies forceLock, so the
 * thread does one last check against the real stop time. pendingSnaps is shared by both threads
 * and guarded by its own monitor.
 */
package com.elrerel.common.performance.loopermonitor

import android.os.Looper
import android.util.Log
import com.elrerel.common.performance.LagMonitorConfig
import com.elrerel.common.performance.PerformanceMonitor
import com.elrerel.common.performance.ReportChannel
import com.elrerel.common.performance.backgroundmonitor.utils.ProcessUtils
import com.elrerel.common.performance.loopermonitor.LooperTracker.LAG_TYPE
import com.elrerel.common.performance.loopermonitor.LooperTracker.METHOD_TYPE
import java.util.concurrent.TimeUnit

/**
 * 1. detect anr api slow.
 *   每次消息处理前记录消息信息，在消息处理中进行采样，能判定出ANR & slow api。
 *
 * 2. find the message that causing major delay.
 *   通过缓存的消息处理信息，在消息结束后知道是否有延迟
 *
 * 3. find the slow api during a message.
 *   在消息处理后期，如果有已经超过预设的时间，那么基于采样可以在结束时刻判定采样点是否在延迟消息的方法中。
 */

class LagDetector(
    private val config: LooperTracker.Config,
    private val callback: LooperEventListener?,
    monitorConfig: ReportChannel
) {
    /**
     * True between onMessageStart and onMessageStop; the sampling thread reads it to decide
     * whether there is a running message to sample.
     */
    private var msgStarted = false
    /**
     * Start time in nanoseconds as passed to onMessageStart; both the freeze delay and the blocked
     * test are measured from it.
     */
    private var msgStartTime: Long = 0
    /**
     * Gates the sampling thread: it samples only while this is true, and while it is false the
     * thread parks on sampleLock.
     */
    private var paused = false
    /**
     * System.nanoTime() taken after the most recent sample; isLooperBlocked uses it to tell a long
     * message apart from a sampler that has not run.
     */
    private var lastSampleNanos: Long = 0

    /**
     * Stop time from onMessageStop, used as the end point of a forced check in place of the
     * current time.
     */
    private var msgStopTime: Long = 0
    /**
     * A non-zero value means the stopped message with this id still has pending snapshots that
     * need one final check; the check itself clears it, and so does resetPendingSnap.
     */
    private var forceCheckId: Long = 0
    private var msgId: Long = 0
    /**
     * Limits freeze reports to one per message; onMessageStart resets it.
     */
    private var lagReported = false
    /**
     * Fixed set built in init, with three snapshots per key; it is copied into pendingSnaps when a
     * sampling round starts.
     */
    private val allSnaps = ArrayList<LooperSnapshot>()
    /**
     * Snapshots in use for the current message, shared between threads and locked on itself.
     */
    private val pendingSnaps = ArrayList<LooperSnapshot>()
    /**
     * Defers to the listener's classifyMethod and falls back to INAPP when there is no listener.
     */
    private val methodClassifier = object : LooperSnapshot.MethodClassifier {
        override fun getMethodType(method: StackTraceElement): METHOD_TYPE {
            return callback?.classifyMethod(method) ?: METHOD_TYPE.INAPP
        }
    }
    /**
     * The sampling thread waits on this while paused is false, and pause() notifies it.
     */
    private val sampleLock = Object()
    /**
     * Serves both as the interval timer for the sampling thread and as the signal that wakes it
     * early when a message stops.
     */
    private val forceLock = Object()

    init {
        val keys = monitorConfig.getKeys()
        if (keys.isNotEmpty()) {
            // Each key gets an API, a NORMAL and a ROOT processor snapshot on the main looper, so
            // two keys give six entries.
            keys.forEach { key ->
                allSnaps.add(
                    LooperSnapshot(
                        Looper.getMainLooper(),
                        ApiLagProcessor(methodClassifier, key),
                        key
                    )
                )
                allSnaps.add(
                    LooperSnapshot(
                        Looper.getMainLooper(),
                        NormalLagProcessor(methodClassifier, key),
                        key
                    )
                )
                allSnaps.add(
                    LooperSnapshot(
                        Looper.getMainLooper(),
                        RootLagProcessor(methodClassifier, key),
                        key
                    )
                )
            }
        }

        // paused is set to true before the thread starts, so the thread's first pass skips the
        // sampleLock wait and goes straight to polling.
        pause()

        //采集消息堆栈并判断
        SamplingThread(LagMonitorConfig.INSTANCE.looperThreadName).start()
    }

    /**
     * Returns early if the flag is already true; otherwise it sets the flag and wakes a sampling
     * thread parked on sampleLock.
     */
    fun pause() {
        if (paused) {
            return
        }
        paused = true
        synchronized(sampleLock) { sampleLock.notify() }
    }

    /**
     * Only clears the flag; the sampling thread sees the change on its next outer pass, then
     * resets the pending snapshots and parks.
     */
    fun resume() {
        if (!paused) {
            return
        }
        paused = false
    }

    private fun runCheck() {
        checkCurrentStackTrace()
    }

    private fun checkCurrentStackTrace() {
        // Defaults to the running message; it is replaced by forceCheckId when a stopped message
        // needs its final check.
        var msgId = this.msgId
        var forceCheckMsgStopTime: Long = 0
        var forceDump = false
        // A forced check runs even though msgStarted is already false, because onMessageStop
        // clears that flag before the check.
        if (forceCheckId > 0) {
            //处理消息停止时触发的强制检测
            forceCheckMsgStopTime = msgStopTime
            msgId = forceCheckId
            forceCheckId = 0
            forceDump = true
        } else if (!msgStarted) {
            return
        }

        // If the sampler itself was starved, the pending snapshots are dropped and nothing is
        // reported on this pass.
        if (isLooperBlocked()) {
            synchronized(pendingSnaps) {
                pendingSnaps.clear()
            }
            return
        }
        if (PerformanceMonitor.getInstance().isEnabled) {
            Log.i(
                LagMonitorConfig.INSTANCE.name,
                String.format(
                    "checkCurrentStackTrace.run   mMsgStarted=[%b] curId=[%d] forceId=[%d] forceDump=[%b]",
                    msgStarted, msgId, forceCheckId, forceDump
                )
            )
        }

        // A normal sample measures up to now, while a forced one keeps the recorded stop time.
        if (forceCheckMsgStopTime == 0L) {
            val now = System.nanoTime()
            forceCheckMsgStopTime = now
        }

        //处理超时消息回调
        val delay = ProcessUtils.toMillis(forceCheckMsgStopTime - msgStartTime)
        // For example, with blockThreshold 2000, a message that started 2.5 s before the end point
        // gives a delay of 2500 and one freeze report; lagReported then stays true until the next
        // onMessageStart.
        if (delay >= LagMonitorConfig.INSTANCE.blockThreshold && !lagReported && !isLooperBlocked()) {
            reportFreeze(msgId, delay)
            lagReported = true
        }

        val tempPendings: MutableList<LooperSnapshot>
        // The loop below works on a copy, so the list lock is not held while snapshots capture.
        synchronized(pendingSnaps) { tempPendings = ArrayList(pendingSnaps) }
        // An empty pending list marks the first sample of a round, so every snapshot in allSnaps
        // is added both to the working copy and to pendingSnaps.
        if (tempPendings.size == 0) {
            for (snap in allSnaps) {
                tempPendings.add(snap)
            }
            synchronized(pendingSnaps) {
                pendingSnaps.addAll(tempPendings);
            }
        }

        for (snap in tempPendings) {
            // A snapshot whose captureSnapshot returns true is reported only if it still belongs
            // to msgId and the sampler is not starved; snap() is then called with the same end
            // time.
            if (snap.captureSnapshot(forceCheckMsgStopTime, msgId, forceDump)) {
                if (snap.isSameMessage(msgId) && !isLooperBlocked()) {
                    reportSnap(snap)
                }
                snap.snap(forceCheckMsgStopTime)
            }
        }

        // After a forced check, all pending snapshots are reset, forceCheckId is cleared and any
        // thread waiting on forceLock is notified.
        if (forceDump) { //消息结束后需要进行强制采样检查
            resetPendingSnap()
            synchronized(forceLock) {
                forceLock.notify()
            }
        }
        // Checked again because time has passed during this pass and lastSampleNanos has not yet
        // been updated.
        if (isLooperBlocked()) {
            synchronized(pendingSnaps) {
                pendingSnaps.clear()
            }
        }
    }

    /**
     * Runs the final check for a stopped message and returns true only when the first pending
     * snapshot's msgId equals forceCheckId; an empty list is reset and returns false.
     */
    private fun dumpPendingSnap(): Boolean {
        synchronized(pendingSnaps) {
            if (pendingSnaps.size == 0) {
                resetPendingSnap()
                return false
            }
            // The first entry's id stands for the whole pending batch.
            val curSnapMsgId = pendingSnaps[0].msgId
            if (curSnapMsgId == 0L || forceCheckId != curSnapMsgId) {
                return false
            }
            if (PerformanceMonitor.getInstance().isEnabled) {
                Log.i(
                    LagMonitorConfig.INSTANCE.name,
                    String.format("dumpPendingSnap  curSnapMsgId=[%d]", curSnapMsgId)
                )
            }
            // With forceCheckId set, runCheck takes the forced path using msgStopTime; this thread
            // already holds the pendingSnaps lock, and the nested synchronized blocks on it
            // re-enter rather than block.
            runCheck() //这里会触发分析时的一些方法
            dumpAllSnap(curSnapMsgId)
            forceCheckId = 0
            return true
        }
    }

    /**
     * Also clears forceCheckId, so an outstanding forced check is dropped along with the
     * snapshots.
     */
    private fun resetPendingSnap() {
        if (PerformanceMonitor.getInstance().isEnabled && (forceCheckId > 0 || pendingSnaps.size > 0)) {
            Log.i(
                LagMonitorConfig.INSTANCE.name,
                String.format(
                    "resetPendingSnap  size=[%d] mForceCheckMsgId=[%d]",
                    pendingSnaps.size,
                    forceCheckId
                )
            )
        }
        forceCheckId = 0
        synchronized(pendingSnaps) {
            for (snap in pendingSnaps) {
                snap.reset()
            }
            pendingSnaps.clear()
        }
    }

    /**
     * True only when both the running message and the time since the last finished sample exceed
     * lagThreshold. For example, with lagThreshold 1000, a message 3000 ms old and a sample taken
     * 50 ms ago give min 50, so the result is false.
     */
    private fun isLooperBlocked(): Boolean {
        val blockTime = Math.min(
            TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - msgStartTime),
            TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - lastSampleNanos)
        )
        return blockTime > LagMonitorConfig.INSTANCE.lagThreshold
    }

    /**
     * 该[Looper]结束处理消息的回调
     * @param id 此[Looper]当前结束处理的消息的唯一标识符
     * @param stopTime 此[Looper]结束处理消息的时间(纳秒为单位)
     */
    fun onMessageStop(id: Long, stopTime: Long) {
        if (PerformanceMonitor.getInstance().isEnabled) {
            Log.i(LagMonitorConfig.INSTANCE.name, String.format("----- onLooperMessageStop   id=[%d]", id))
        }

        msgStarted = false
        // Taken only to time this callback for the slow-stop log below.
        val curTime = System.nanoTime()
        // Stored before deciding on a forced check, so the forced check measures up to the real
        // end of the message.
        msgStopTime = stopTime //记录消息结束的时间
        // Sets forceCheckId when a pending snapshot belongs to the stopped message.
        checkPendingSnap(id)
        if (forceCheckId > 0) {
            // Wakes the sampling thread from its forceLock wait, so the final check runs now
            // instead of after the interval.
            synchronized(forceLock) {
                forceLock.notify()
            }
            val cost = System.nanoTime() - curTime
            // 5000000 ns is 5 ms, and the cost is printed in milliseconds.
            if (cost > 5000000) {
                Log.i(
                    LagMonitorConfig.INSTANCE.tag,
                    String.format("********* stop.cost=[%5.2f]", cost.toDouble() / 1000000)
                )
            }
        } else if (pendingSnaps.size > 0) {
            // No pending snapshot matched this message, so leftovers from earlier messages are
            // reset.
            resetPendingSnap()
        }
    }

    /**
     * 该[Looper]开始处理消息的回调
     * @param id 此[Looper]当前开始处理的消息的唯一标识符
     * @param startTime 此[Looper]开始处理消息的时间(纳秒为单位)
     */
    fun onMessageStart(id: Long, startTime: Long) {
        if (PerformanceMonitor.getInstance().isEnabled) {
            Log.i(LagMonitorConfig.INSTANCE.name, String.format("----- onLooperMessageStart  id=[%d]", id))
        }
        msgId = id
        // Once the sampling thread sees this true, it leaves its idle polling loop.
        msgStarted = true
        msgStartTime = startTime
        lagReported = false
    }

    private fun checkPendingSnap(curMsgId: Long) {
        val tempPendings: MutableList<LooperSnapshot>
        synchronized(pendingSnaps) { tempPendings = ArrayList(pendingSnaps) }
        for (snap in tempPendings) {
            // A match needs the pending snapshot's msgId to equal the stopped id and isSameMessage
            // to accept it; the first match wins.
            if (curMsgId == snap.msgId && snap.isSameMessage(snap.msgId)) {
                forceCheckId = curMsgId
                break
            }
        }
        if (PerformanceMonitor.getInstance().isEnabled && pendingSnaps.size > 0) {
            Log.i(
                LagMonitorConfig.INSTANCE.name,
                String.format(
                    "checkPendingSnap. curMsgId=[%d] pending.size=[%d] mForceCheckMsgId=[%d]",
                    curMsgId, pendingSnaps.size, forceCheckId
                )
            )
        }
    }

    /**
     * Reports each pending snapshot that still belongs to id and resets all of them, but leaves
     * them in the list.
     */
    private fun dumpAllSnap(id: Long) {
        if (PerformanceMonitor.getInstance().isEnabled && pendingSnaps.size > 0) {
            Log.i(LagMonitorConfig.INSTANCE.name, String.format("dumpAllSnap  size=[%d]", pendingSnaps.size))
        }
        for (snap in pendingSnaps) {
            if (snap.isSameMessage(id)) {
                reportSnap(snap)
            }
            snap.reset()
        }
    }

    private fun reportFreeze(id: Long, delay: Double) {
        if (callback == null) {
            return
        }
        var stack: Array<StackTraceElement>? = null
        val snaps: MutableList<LooperSnapshot>
        synchronized(pendingSnaps) { snaps = ArrayList(pendingSnaps) }
        for (snap in snaps) {
            // Prefers the stack already held by a NORMAL snapshot of this message; otherwise it
            // falls back to the main thread's live stack at reporting time.
            if (snap.isSameMessage(id) && snap.lagType == LAG_TYPE.NORMAL) {
                stack = snap.getStack()
                break
            }
        }
        if (stack == null) {
            stack = Looper.getMainLooper().thread.stackTrace
        }
        callback.onLag(id, LAG_TYPE.FREEZE, stack!!, delay)
    }

    private fun reportSnap(snap: LooperSnapshot) {
        // Nothing is reported unless the snapshot's lagDuration, in milliseconds, reaches
        // methodLagThreshold; the log string is sent only when the monitor is enabled.
        val cost = ProcessUtils.toMillis(snap.lagDuration)
        callback?.let {
            if (cost >= config.methodLagThreshold) {
                if (PerformanceMonitor.getInstance().isEnabled) {
                    it.onMessage(5, snap.toLogString())
                }
                it.onLag(snap.msgId, snap.lagType, snap.getStack(), cost)
            }
        }
    }

    private inner class SamplingThread(threadName: String) : Thread(threadName) {
        private var lastStackCheckNanos: Long = 0
        override fun run() {
            while (true) {
                // Sampling proceeds only while paused is true; otherwise the pending snapshots are
                // cleared and the thread parks on sampleLock until pause() notifies it.
                if (!paused) {
                    resetPendingSnap()
                    try {
                        synchronized(sampleLock) {
                            sampleLock.wait()
                        }
                    } catch (ignored: InterruptedException) {
                    }
                }
                // Between messages this loop polls: each pass tries a forced dump and, if none
                // ran, waits up to samplingInterval ms on forceLock, where onMessageStop can wake
                // it early. An interval of 0 makes wait(0) block until a notify.
                do {
                    //首先查询队列中是否还有消息
                    if (!dumpPendingSnap()) {
                        try {
                            synchronized(forceLock) {
                                forceLock.wait(config.samplingInterval.toLong())
                            }
                        } catch (e: InterruptedException) {
                            // ignore
                        }
                    }
                } while (!msgStarted)
                // Tried again before sampling, so a stopped message's final check runs ahead of
                // the new message's first sample.
                dumpPendingSnap()
                val curTime = System.nanoTime()
                // Intervals of 10 ms or more sleep on forceLock after each check, while shorter
                // ones rely on the time gate below.
                if (config.samplingInterval >= 10) {
                    try {
                        runCheck()
                        // Recorded after the check, so isLooperBlocked measures from the end of
                        // the latest sample.
                        lastSampleNanos = System.nanoTime()
                        if (PerformanceMonitor.getInstance().isEnabled) {
                            val cost = System.nanoTime() - curTime
                            Log.i(
                                LagMonitorConfig.INSTANCE.name,
                                String.format(
                                    "checkCurrentStackTrace.cost=[%5.2f]",
                                    cost.toDouble() / 1000000
                                )
                            )
                        }
                        synchronized(forceLock) {
                            forceLock.wait(config.samplingInterval.toLong())
                        }
                    } catch (e: InterruptedException) {
                        // ignore
                    }
                    continue
                }

                //对于间隔小于10ms的采样
                if (curTime - lastStackCheckNanos >= config.samplingInterval * 1000000) {
                    lastStackCheckNanos = curTime
                    val checkStartNanos = System.nanoTime()
                    runCheck()
                    lastSampleNanos = System.nanoTime()
                    if (PerformanceMonitor.getInstance().isEnabled) {
                        val cost = System.nanoTime() - checkStartNanos
                        Log.i(
                            LagMonitorConfig.INSTANCE.name,
                            String.format(
                                "checkCurrentStackTrace2.cost=[%5.2f]",
                                cost.toDouble() / 1000000
                            )
                        )
                    }
                }
            }
        }
    }
}
