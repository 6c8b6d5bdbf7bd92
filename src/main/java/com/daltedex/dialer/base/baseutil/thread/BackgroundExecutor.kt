package com.daltedex.dialer.base.baseutil.thread

import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Background work off the main thread: an IO pool (files, database, preferences) and a network
 * pool, each usable directly or as an RxJava scheduler.
 */
object BackgroundExecutor {

    enum class ThreadType { IO, NETWORK, CALCULATION }

    private val ioPool: ExecutorService = Executors.newCachedThreadPool(factory("bg-io"))
    private val networkPool: ExecutorService = Executors.newCachedThreadPool(factory("bg-net"))
    private val timer: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor(factory("bg-timer"))

    private val ioScheduler: Scheduler by lazy { Schedulers.from(ioPool) }
    private val networkScheduler: Scheduler by lazy { Schedulers.from(networkPool) }

    private fun factory(prefix: String): ThreadFactory {
        val count = AtomicInteger()
        return ThreadFactory { r ->
            Thread(r, "$prefix-${count.incrementAndGet()}").apply { isDaemon = true }
        }
    }

    private fun pool(type: ThreadType): ExecutorService =
        if (type == ThreadType.NETWORK) networkPool else ioPool

    /**
     * Runs [task] on the pool of [type]. [tag] marks the task for the caller and is not used here;
     * a non-empty [name] names the worker thread while the task runs.
     */
    @JvmStatic
    fun execute(task: Runnable, tag: Any?, name: String?, type: ThreadType) {
        pool(type).execute {
            val thread = Thread.currentThread()
            val oldName = thread.name
            if (!name.isNullOrEmpty()) thread.name = "$oldName:$name"
            try {
                task.run()
            } finally {
                thread.name = oldName
            }
        }
    }

    /** Runs [task] on the pool of [type] after [delayMillis]. */
    @JvmStatic
    fun executeDelayed(task: Runnable, delayMillis: Long, type: ThreadType) {
        timer.schedule({ pool(type).execute(task) }, delayMillis, TimeUnit.MILLISECONDS)
    }

    /** Runs [task] on the pool of [type]. */
    @JvmStatic
    fun execute(task: Runnable, type: ThreadType) = execute(task, null, null, type)

    private val keyedTasks = java.util.concurrent.ConcurrentHashMap<String, java.util.concurrent.ScheduledFuture<*>>()

    /**
     * Runs [task] on the pool of [type] after [delayMillis], under [key]: a task queued earlier
     * under the same key is cancelled, and [cancel] cancels it.
     */
    @JvmStatic
    fun executeDelayed(task: Runnable, key: String, delayMillis: Long, tag: Any?, type: ThreadType) {
        val self = java.util.concurrent.atomic.AtomicReference<java.util.concurrent.ScheduledFuture<*>>()
        val future = timer.schedule({
            self.get()?.let { keyedTasks.remove(key, it) }
            execute(task, tag, key, type)
        }, delayMillis, TimeUnit.MILLISECONDS)
        self.set(future)
        keyedTasks.put(key, future)?.cancel(false)
    }

    /** Cancels the task queued under [key], if it has not started; [interrupt] stops a running one. */
    @JvmStatic
    fun cancel(key: String, interrupt: Boolean) {
        keyedTasks.remove(key)?.cancel(interrupt)
    }

    /** Scheduler on the IO pool. */
    @JvmStatic
    fun scheduler(): Scheduler = ioScheduler

    /** Scheduler on the IO pool. */
    @JvmStatic
    fun backgroundScheduler(): Scheduler = ioScheduler

    /** Scheduler on the network pool. */
    @JvmStatic
    fun networkV2(): Scheduler = networkScheduler
}
