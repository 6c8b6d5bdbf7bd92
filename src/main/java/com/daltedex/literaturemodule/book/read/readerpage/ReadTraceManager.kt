/*
 * Keeps an in-memory stack of opened books together with a counter stored through PrefUtil that
 * can hide the current book for a week. setBook pushes, getCurrentBook peeks unless that counter
 * gate is active, and popBook, keepLatestBook, clearTrace and reset trim the stack.
 */
package com.daltedex.literaturemodule.book.read.readerpage

import com.daltedex.dialer.base.pref.PrefUtil
import com.daltedex.literaturemodule.data.db.entity.Book
import java.util.Stack

object ReadTraceManager {

    private var tracing = false

    private val history = Stack<Book>()

    private var currentBook: Book? = null

    fun setBook(book : Book) {
        this.currentBook = book
        history.push(book)
    }

    fun recordTrace() {
        var count = PrefUtil.getKeyInt("read_trace_count", 0)
        count++
        PrefUtil.setKey("read_trace_count", count)
        // From the second call on, each call moves the stored deadline to now plus 168 hours
        // (604,800,000 ms).
        if (count >= 2) {
            val adAddHours = 24 * 7
            PrefUtil.setKey("read_trace_count_time", System.currentTimeMillis() + adAddHours * 60 * 60 * 1000L)
        }
        // Every recorded trace also empties the stack.
        reset()
    }

    fun getCurrentBook() : Book? {
        val count = PrefUtil.getKeyInt("read_trace_count", 0)
        val time = PrefUtil.getKeyLong("read_trace_count_time", 0)
        // Once two traces are recorded, null is returned until the deadline passes, even with
        // books on the stack.
        if (count >= 2 && time > System.currentTimeMillis()) {
            return null
        }
        if (history.size > 0) {
            return history.peek()
        }
        return null
    }

    fun hasHistory() : Boolean{
        return !history.empty()
    }

    fun isTracing() : Boolean {
        return tracing
    }

    fun popBook() : Book? {
        if (history.size > 0) {
            return history.pop()
        }
        return null
    }

    /**
     * Leaves only the most recent book on the stack. An empty stack stays empty.
     */
    fun keepLatestBook() : Unit {
        if (history.size > 0) {
            val popBook = history.pop()
            history.clear()
            history.push(popBook)
        }
    }

    fun clearTrace() {
        PrefUtil.setKey("read_trace_count", 0)
        PrefUtil.setKey("read_trace_count_time", 0)
        // Only the top book is dropped. Older entries remain.
        if (history.size > 0) {
            history.pop()
        }
    }

    fun reset() {
        tracing = false
        history.clear()
    }


}
