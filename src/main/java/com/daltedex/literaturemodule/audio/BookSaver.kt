/*
 * Maps a book to Unit in an RxJava chain and persists the book through the BookRepository
 * singleton as a side effect.
 */
package com.daltedex.literaturemodule.audio

import com.daltedex.literaturemodule.book.read.readerpage.local.BookRepository
import com.daltedex.literaturemodule.data.db.entity.Book
import io.reactivex.functions.Function

internal object BookSaver : Function<Book, Unit> {
    override fun apply(t: Book): Unit {
        BookRepository.getInstance().updateBookFromDb(t)
    }
}
