/*
 * Maps a book to whether the repository holds a positive last read time for its id, copying that
 * time onto the held book.
 */
package com.daltedex.literaturemodule.book.store

import com.daltedex.literaturemodule.book.read.readerpage.local.BookRepository
import com.daltedex.literaturemodule.data.db.entity.Book
import io.reactivex.functions.Function

internal class LastReadTimeCheckPredicate(val book: Book) : Function<Book, Boolean> {

    override fun apply(it: Book): Boolean {
        val dbBook = BookRepository.getInstance().getBookById(it.bookId)//获取数据库信息
        var lastReadTime = 0L
        if (dbBook!=null){
            lastReadTime = dbBook.lastReadTime
        }
        // A missing row or a zero time leaves the held book's own time untouched.
        if (lastReadTime > 0) {
            book.lastReadTime = lastReadTime
        }
        book.isQueryDB = true //数据库信息查找完毕
        return lastReadTime > 0
    }

}
