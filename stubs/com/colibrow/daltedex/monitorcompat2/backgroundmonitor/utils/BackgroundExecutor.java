// Stand-in for the BackgroundExecutor of the com.colibrow monitor library, which no public registry
// serves.
package com.colibrow.daltedex.monitorcompat2.backgroundmonitor.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs tasks off the main thread: CALCULATION tasks on a pool as large as the CPU count, IO tasks
 * on a growing pool. The worker thread carries the task's name while it runs; onFinished (may be
 * null) is posted to the main thread afterwards.
 */
public final class BackgroundExecutor {

    public enum ThreadType {
        CALCULATION,
        IO
    }

    private static final ExecutorService CALCULATION = Executors.newFixedThreadPool(
            Math.max(2, Runtime.getRuntime().availableProcessors()), threads("bg-calc"));
    private static final ExecutorService IO = Executors.newCachedThreadPool(threads("bg-io"));
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private BackgroundExecutor() {
    }

    private static ThreadFactory threads(final String prefix) {
        final AtomicInteger count = new AtomicInteger();
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, prefix + "-" + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        };
    }

    public static void execute(Runnable task, Runnable onFinished, String name, ThreadType type) {
        submit(task, onFinished, name, type);
    }

    public static Future<?> submit(final Runnable task, final Runnable onFinished, final String name, ThreadType type) {
        ExecutorService executor = type == ThreadType.IO ? IO : CALCULATION;
        return executor.submit(new Runnable() {
            @Override
            public void run() {
                Thread thread = Thread.currentThread();
                String poolName = thread.getName();
                if (name != null) {
                    thread.setName(poolName + ":" + name);
                }
                try {
                    task.run();
                } finally {
                    thread.setName(poolName);
                    if (onFinished != null) {
                        MAIN.post(onFinished);
                    }
                }
            }
        });
    }
}
