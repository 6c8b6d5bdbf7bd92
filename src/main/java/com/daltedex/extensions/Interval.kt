package com.daltedex.extensions

import android.os.Handler
import android.os.Looper
import java.util.concurrent.TimeUnit

/**
 * A repeating tick on the main thread: after [start], the subscribed block runs every [period]
 * [unit]s with the tick count (1, 2, ...), [end] times in all, or until [cancel] when [end] is
 * negative.
 */
class Interval(private val end: Long, private val period: Long, private val unit: TimeUnit) {
    private val handler = Handler(Looper.getMainLooper())
    private var onTick: ((Long) -> Unit)? = null
    private var count = 0L
    private var running = false

    private val tick = object : Runnable {
        override fun run() {
            if (!running) return
            count++
            onTick?.invoke(count)
            if (end in 0..count) {
                running = false
                return
            }
            // The block may have cancelled this timer.
            if (running) handler.postDelayed(this, unit.toMillis(period))
        }
    }

    fun subscribe(block: (Long) -> Unit): Interval {
        onTick = block
        return this
    }

    fun start(): Interval {
        if (running) return this
        running = true
        count = 0
        handler.postDelayed(tick, unit.toMillis(period))
        return this
    }

    fun cancel() {
        running = false
        handler.removeCallbacks(tick)
    }
}
