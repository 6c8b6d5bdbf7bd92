package com.elrerel.common.performance.backgroundmonitor.utils

import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Background runner of the performance monitor: tasks run on a pool per ThreadType, optionally
 * after a delay, and tasks posted under an id can be cancelled together.
 */
object BGRunner {

    enum class ThreadType(val poolSize: Int) {
        IO(2),
        CALCULATION(1)
    }

    private val pools = HashMap<ThreadType, ScheduledExecutorService>()
    private val tasksById = HashMap<String, MutableList<Future<*>>>()

    @Synchronized
    private fun pool(type: ThreadType): ScheduledExecutorService {
        return pools.getOrPut(type) {
            val count = AtomicInteger()
            Executors.newScheduledThreadPool(type.poolSize, ThreadFactory { r ->
                Thread(r, "bg-runner-${type.name.lowercase()}-${count.incrementAndGet()}").apply { isDaemon = true }
            })
        }
    }

    @JvmStatic
    fun execute(runnable: Runnable, type: ThreadType) {
        pool(type).execute(runnable)
    }

    /**
     * Runs runnable after delayMs on the pool of type. A non-empty id files the task so that
     * cancel(id, ...) can cancel it; serial only names the task for logs.
     */
    @JvmStatic
    fun schedule(runnable: Runnable, id: String, delayMs: Long, serial: String, type: ThreadType) {
        val future = pool(type).schedule(runnable, Math.max(0L, delayMs), TimeUnit.MILLISECONDS)
        if (id.isNotEmpty()) {
            synchronized(tasksById) {
                val list = tasksById.getOrPut(id) { ArrayList() }
                list.removeAll { it.isDone }
                list.add(future)
            }
        }
    }

    /** Cancels every pending task filed under id; mayInterrupt also stops ones already running. */
    @JvmStatic
    fun cancel(id: String, mayInterrupt: Boolean) {
        val list = synchronized(tasksById) { tasksById.remove(id) } ?: return
        for (future in list) {
            future.cancel(mayInterrupt)
        }
    }
}
