/*
 * Reports whether the repository holds a positive last read time for the incoming book's id, and
 * copies any such time onto the held book.
 */
package com.daltedex.literaturemodule.book.store

import com.daltedex.literaturemodule.book.read.readerpage.local.BookRepository
import com.daltedex.literaturemodule.data.db.entity.Book
import io.reactivex.functions.Function

internal class LastReadTimeSyncPredicate(val book: Book) : Function<Book, Boolean> {

    override fun apply(it: Book): Boolean {
        val dbBook = BookRepository.getInstance().getBookById(it.bookId)
        var lastReadTime = 0L
        if (dbBook!=null){
            lastReadTime = dbBook.lastReadTime
        }
        if (lastReadTime > 0) {
            book.lastReadTime = lastReadTime
        }
        // Set whichever way the lookup went, marking it as done.
        book.isQueryDB = true
        return lastReadTime > 0
    }
}
