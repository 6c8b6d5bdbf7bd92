/*
 * Refreshes the held book's reading progress from the repository inside an Rx map step, then tests
 * the refreshed value.
 */
package com.daltedex.literaturemodule.book.store

import com.daltedex.literaturemodule.book.read.readerpage.local.BookRepository
import com.daltedex.literaturemodule.data.db.entity.Book
import io.reactivex.functions.Function

internal class ChapterSyncPredicate(private val book: Book) : Function<Book, Boolean> {

    override fun apply(it: Book): Boolean {
        val dbBook = BookRepository.getInstance().getBookById(it.bookId)
        if (dbBook!=null){
            book.readChapterId = dbBook.readChapterId
            book.shelfed = dbBook.shelfed
        }
        // With no stored row, the held book's own chapter id is tested unchanged.
        return book.readChapterId >= 3
    }

}
