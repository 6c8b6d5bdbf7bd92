package com.daltedex.library.bean

/** Posted on the event bus under "BOOK_DOWNLOAD" when the book [bookId] was saved for offline reading. */
data class BooKDownLoadEvent(val bookId: Long)
