/*
 * Holds a page name with its wall-clock and elapsed-realtime start times, and its instances can be
 * recycled.
 */
package com.dorvitec.business.func.apptracer

import android.os.SystemClock

class PageTrace {
    var name: String? = null
    var startTime: Long

    var startRealtime: Long

    companion object {
        /**
         * A null argument yields a fresh trace, whose init sets both times. Otherwise the given
         * object is reused, with its times reset to now and its name replaced.
         */
        fun obtain(pageTrace: PageTrace?, name: String?): PageTrace {
            pageTrace ?: return PageTrace().also { it.name = name }
            return pageTrace.also {
                it.startTime = System.currentTimeMillis()
                it.startRealtime = SystemClock.elapsedRealtime()
                it.name = name
            }
        }
    }

    init {
        startTime = System.currentTimeMillis()
        startRealtime = SystemClock.elapsedRealtime()
    }
}
