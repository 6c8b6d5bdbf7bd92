/*
 * Keeps one started HandlerThread per loader typeName and reuses it. Synchronization makes
 * concurrent callers with the same name get the same thread.
 */
package com.gardavio.android.armada.cache2

import android.os.HandlerThread
import com.gardavio.android.armada.api.AdLoader

object HandlerThreadPool {

    private val threads = HashMap<String, HandlerThread>()

    @Synchronized
    fun getThread(type: AdLoader): HandlerThread? {
        val name = type.typeName
        threads[name]?.let {
            return it
        }

        val thread = HandlerThread(name)
        thread.start()
        threads[name] = thread
        return thread
    }
}
