/*
 * Counts reading seconds with a one-second Handler tick and reports reading-depth actions through
 * ReadingRecorder at fixed marks. start must come first. scheduleTick then queues at most one
 * pending tick, pause drops it while keeping the count, and each handled tick re-queues the next.
 * At 300 seconds the recorder stops itself for good.
 */
package com.cloud.noveltracer

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Message

class ReadTimeRecorder {
    private var seconds = 0 // 秒
    /**
     * After stop, scheduleTick never queues again, so start cannot restart this instance.
     */
    private fun stop() {
        pause()
        reportDeep()
        stopped = true
    }

    //上报进度
    private fun reportDeep() {
        sendAction(NtuAction.DEEP)
    }

    fun pause() {
        // seconds is not reset, so a later scheduleTick resumes counting from where it paused.
        handler.removeCallbacksAndMessages(null) // 清除未处理的所有消息
        scheduled = false
        logDebug("EffectiveRead", "暂停" + seconds)
    }

    fun start() {
        started = true
        scheduleTick() // 启动首次定时
        logDebug("EffectiveRead", "开始" + seconds)
    }

    fun scheduleTick() {
        // The scheduled flag keeps repeated calls from queuing a second message, which would count
        // two seconds per second.
        if (started && !stopped && !scheduled) {
            scheduled = true
            handler.sendEmptyMessageDelayed(0, 1000)
            logDebug("EffectiveRead", "继续" + seconds)
        }
    }

    private var stopped = false
    private var scheduled = false
    private var started = false

    private val finishSeconds = 60 //进度控制
    private val deep1Seconds = finishSeconds * 2
    private val deep2Seconds = finishSeconds * 3
    private val deep3Seconds = finishSeconds * 4
    private val deep4Seconds = finishSeconds * 5
    private fun sendAction(action: NtuAction) {
        // beginTime and currentModel are read at send time, not when the recorder was created.
        ReadingRecorder.recordReadAction(action, ReadingRecorder.beginTime, ReadingRecorder.currentModel)
    }

    @SuppressLint("HandlerLeak")
    private val handler: Handler = TimerHandler(this)

    private class TimerHandler(private val recorder: ReadTimeRecorder) : Handler() {
        override fun handleMessage(msg: Message) {
            if (msg == null) return
            when (msg.what) {
                0 -> {
                    // scheduled is cleared before the checks so that scheduleTick can queue the
                    // next tick.
                    recorder.seconds++
                    recorder.scheduled = false
                    logDebug("EffectiveRead", "累加" + recorder.seconds)
                    var keepTicking = true
                    // Marks: 60 sends DEEP1, 120 DEEP2, 180 DEEP3 and 240 DEEP4; at 300, stop
                    // pauses, sends DEEP and ends ticking.
                    when (recorder.seconds) {
                        recorder.finishSeconds -> {
                            recorder.sendAction(NtuAction.DEEP1)
                            logDebug("EffectiveRead", "DEEP1---" + recorder.seconds + "秒")
                        }

                        recorder.deep1Seconds -> {
                            recorder.sendAction(NtuAction.DEEP2)
                            logDebug("EffectiveRead", "DEEP2---" + recorder.seconds + "秒")
                        }

                        recorder.deep2Seconds -> {
                            recorder.sendAction(NtuAction.DEEP3)
                            logDebug("EffectiveRead", "DEEP3---" + recorder.seconds + "秒")
                        }

                        recorder.deep3Seconds -> {
                            recorder.sendAction(NtuAction.DEEP4)
                            logDebug("EffectiveRead", "DEEP4---" + recorder.seconds + "秒")
                        }

                        recorder.deep4Seconds -> {
                            recorder.stop()
                            logDebug("EffectiveRead", "完毕" + recorder.seconds + "秒")
                            keepTicking = false
                        }
                    }
                    if (keepTicking) {
                        recorder.scheduleTick()
                    }
                }
            }
        }
    }
}
