/*
 * Creates non-daemon, normal-priority threads named after a pool. For example, the first factory
 * made for "io" names its threads io-pool-1-thread-1, io-pool-1-thread-2 and so on. The pool
 * number is shared by all factories, while the thread number counts separately in each factory.
 */
package com.cloud.basic.thread

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

class NamedThreadFactory(poolName: String) : ThreadFactory {
    private val group: ThreadGroup
    private val threadNumber = AtomicInteger(1)
    private val namePrefix: String

    override fun newThread(r: Runnable): Thread {
        // A stack size of 0 leaves the choice of stack size to the VM.
        val t = Thread(group, r, namePrefix + threadNumber.getAndIncrement(), 0)
        if (t.isDaemon()) {
            t.setDaemon(false)
        }
        if (t.getPriority() != Thread.NORM_PRIORITY) {
            t.setPriority(Thread.NORM_PRIORITY)
        }
        return t
    }

    companion object {
        private val poolNumber = AtomicInteger(1)
    }

    init {
        val s = System.getSecurityManager()
        // Threads join the security manager's group when one is installed, and otherwise the group
        // of the thread that built the factory.
        group = if (s != null) s.getThreadGroup() else Thread.currentThread().getThreadGroup()
        namePrefix = "$poolName-pool-${poolNumber.getAndIncrement()}-thread-"
    }
}
