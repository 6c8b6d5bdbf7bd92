package com.daltedex.literaturemodule.book.read.util

/** The reader's reading-time clock over ReadTimeTracker: runs only while a normal text page is shown. */
object ReadTimeCounter {
    fun setBookId(bookId: Long) = ReadTimeTracker.setCurrentBookId(bookId)

    /** Starts counting, once, until the next stop. */
    fun start() = ReadTimeTracker.markReadingStarted()

    /** At a page turn: books the time read so far and keeps counting from now. */
    fun onBookEnd() = ReadTimeTracker.startReading()

    /** Books the time read so far and stops counting. */
    fun stop() = ReadTimeTracker.stopReading()
}
