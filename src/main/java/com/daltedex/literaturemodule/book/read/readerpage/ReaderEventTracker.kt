package com.daltedex.literaturemodule.book.read.readerpage

import android.util.Log
import java.util.LinkedList

/**
 * Trace of the steps that lead into content (deep links, home, store): each step is logged with
 * the current session id and the last ones are kept for diagnosis.
 */
class ReaderEventTracker private constructor() {
    private val recent = LinkedList<String>()
    var sessionId: String = ""
        private set

    fun setSessionId(id: String) {
        sessionId = id
    }

    fun report(source: String, page: String, action: String) = record(source, page, action)

    fun track(source: String, page: String, action: String) = record(source, page, action)

    fun readContentListener(source: String, page: String, action: String) = record(source, page, action)

    fun recentEvents(): List<String> = synchronized(recent) { ArrayList(recent) }

    private fun record(source: String, page: String, action: String) {
        val line = "[$sessionId] $source/$page: $action"
        synchronized(recent) {
            recent.addLast(line)
            if (recent.size > MAX_EVENTS) recent.removeFirst()
        }
        Log.d(TAG, line)
    }

    companion object {
        private const val TAG = "ReaderEventTracker"
        private const val MAX_EVENTS = 50
        private val INSTANCE = ReaderEventTracker()

        @JvmStatic
        fun getInstance(): ReaderEventTracker = INSTANCE
    }
}
