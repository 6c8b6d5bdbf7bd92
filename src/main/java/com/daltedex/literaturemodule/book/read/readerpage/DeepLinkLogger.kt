package com.daltedex.literaturemodule.book.read.readerpage

import android.util.Log
import com.daltedex.library.analytics.EventReporter

/** Records the steps a book opened from a deep link goes through in the reader (open, loaded, closed). */
class DeepLinkLogger private constructor() {

    fun log(tag: String, screen: String, step: String, bookId: Long, chapterId: Long) {
        Log.i(tag, "$screen $step book=$bookId chapter=$chapterId")
        EventReporter.reportPath("deeplink_reader_step", mutableMapOf<String, Any>(
                "page" to screen, "step" to step, "bookid" to bookId, "chapterid" to chapterId))
    }

    companion object {
        private val INSTANCE = DeepLinkLogger()

        @JvmStatic
        fun getInstance(): DeepLinkLogger = INSTANCE
    }
}
