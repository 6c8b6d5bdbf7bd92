/*
 * Counts listening time in one-second ticks on a Handler and reports the 60, 120, 180 and 240
 * second marks. At 300 seconds it stops and sends a final action. start arms the recorder and
 * schedules the first tick. Each tick adds a second and reschedules itself through resume, while
 * pause cancels the pending tick and keeps the count. The started, running and finished flags gate
 * resume, so at most one tick is pending at a time and nothing runs again after finishing.
 */
package com.cloud.noveltracer

import android.os.Handler
import android.os.Message

/**
 * 累计收听时间，到达各档次时通过ReadingRecorder发送对应事件
 * NtuAction.LISTEN_DEEP1: 60秒
 * NtuAction.LISTEN_DEEP2: 120秒
 * NtuAction.LISTEN_DEEP3: 180秒
 * NtuAction.LISTEN_DEEP4: 240秒
 * NtuAction.LISTEN_DEEP: 300秒，计时结束
 */
internal class TimeRecorder {

    /**
     * Handler() binds to the Looper of the creating thread, so ticks and all state changes run on
     * that thread. Building the recorder on a thread without a Looper throws.
     */
    private val handler = TimerHandler(this)
    private var started = false//是否开始
    /**
     * True while a tick is pending. resume checks it so that repeated calls cannot stack extra
     * ticks that would count faster than real time.
     */
    private var running = false
    /**
     * Set only by finish. Once it is true, resume returns early.
     */
    private var finished = false

    // 已累计的秒数
    private var elapsed = 0


    /**
     * Thresholds in seconds. elapsed rises by exactly one per tick, so each equality check below
     * matches once.
     */
    private val limit1 = 60
    private val limit2 = 60 * 2
    private val limit3 = 60 * 3
    private val limit4 = 60 * 4
    private val limit5 = 60 * 5


    private class TimerHandler(private val timeRecorder: TimeRecorder) : Handler() {

        override fun handleMessage(msg: Message) {
            if (msg == null) return
            if (msg.what == 0) {
                var continious = true
                // running is cleared before resume runs; without this, resume would see a pending
                // tick and schedule nothing.
                timeRecorder.elapsed++
                timeRecorder.running = false

                logDebug("EffectiveListen", "累加${timeRecorder.elapsed}")

                // Only exact matches act. For example, elapsed 120 sends LISTEN_DEEP2 once, and
                // every other second just reschedules.
                when (timeRecorder.elapsed) {
                    timeRecorder.limit1 -> {
                        timeRecorder.sendAction(NtuAction.LISTEN_DEEP1)
                        logDebug(
                                "EffectiveListen",
                                "LISTEN_DEEP1---" + timeRecorder.elapsed + "秒"
                        )
                    }
                    timeRecorder.limit2 -> {
                        timeRecorder.sendAction(NtuAction.LISTEN_DEEP2)
                        logDebug(
                                "EffectiveListen",
                                "LISTEN_DEEP2---" + timeRecorder.elapsed + "秒"
                        )
                    }
                    timeRecorder.limit3 -> {
                        timeRecorder.sendAction(NtuAction.LISTEN_DEEP3)
                        logDebug(
                                "EffectiveListen",
                                "LISTEN_DEEP3---" + timeRecorder.elapsed + "秒"
                        )
                    }
                    timeRecorder.limit4 -> {
                        timeRecorder.sendAction(NtuAction.LISTEN_DEEP4)
                        logDebug(
                                "EffectiveListen",
                                "LISTEN_DEEP4---" + timeRecorder.elapsed + "秒"
                        )
                    }
                    timeRecorder.limit5 -> {
                        // At 300 the tick is not rescheduled. finish cancels anything pending and
                        // sends LISTEN_DEEP.
                        continious = false
                        timeRecorder.finish()
                        logDebug(
                                "EffectiveListen",
                                "完毕" + timeRecorder.elapsed + "秒"
                        )
                    }
                    else -> {
                    }
                }
                if (continious) timeRecorder.resume()
            }
        }
    }

    /**
     * 暂停
     */
    fun pause() {
        // A null token removes every pending message on this handler, which is the scheduled tick.
        // elapsed is kept, so a later resume continues from it. The partial second is dropped: a
        // pause 0.9 seconds into a tick adds nothing.
        handler.removeCallbacksAndMessages(null)
        running = false
        logDebug("EffectiveListen", "暂停" + elapsed)
    }

    /**
     * 开始
     */
    fun start() {
        started = true
        resume()
        logDebug("EffectiveListen", "开始" + elapsed)
    }

    /**
     * 继续计时
     */
    fun resume() {
        // Does nothing before start, after finish, or while a tick is already pending.
        if (!started) return
        if (finished) return
        if (running) return
        running = true
        // 1秒后发消息
        handler.sendEmptyMessageDelayed(0, 1000L)
        logDebug("EffectiveListen", "继续" + elapsed)
    }

    /**
     * 完毕
     */
    private fun finish() {
        pause()
        notifyListenDeep()
        // From here on resume returns early, so later start or resume calls have no effect.
        finished = true
    }

    /**
     * 通知进度变化
     */
    private fun notifyListenDeep() {
        sendAction(NtuAction.LISTEN_DEEP)
    }

    /**
     * 透过录制器发送事件
     */
    private fun sendAction(action: NtuAction) {
        // Reads ReadingRecorder's listen book id and current model when the action is sent. Each
        // action therefore reports whatever book is current when its threshold is reached.
        ReadingRecorder.recordListenAction(
                action,
                ReadingRecorder.listenBookId,
                ReadingRecorder.currentModel
        )
    }
}
