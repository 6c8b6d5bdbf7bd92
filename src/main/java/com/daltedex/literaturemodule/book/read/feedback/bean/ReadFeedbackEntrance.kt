package com.daltedex.literaturemodule.book.read.feedback.bean

import java.io.Serializable

/** What the reader hands to ReadFeedbackActivity (intent extra "entrance"). */
class ReadFeedbackEntrance : Serializable {
    var bookId: Long = 0
    var bookName: String? = null
    var chapterId: Int = 0
    var chapterName: String? = null
}
