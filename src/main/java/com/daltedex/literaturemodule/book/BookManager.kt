/*
 * Keeps an in-memory map from book id to shelf status in one lazily created shared instance;
 * setBookStatus writes entries and isBookShelved reads them.
 */
package com.daltedex.literaturemodule.book

import java.util.HashMap

class BookManager private constructor() {

    /**
     * 书籍在书架中的状态表
     * key: bookId
     * value: 1(shelfed)
     */
    private val bookStatus =  HashMap<Long, Int>()

    companion object {
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            BookManager()
        }
    }

    fun setBookStatus(bookId: Long, status: Int) {
        bookStatus[bookId] = status
    }

    fun isBookShelved(bookId: Long): Boolean {
        val status = bookStatus[bookId]
        // Only status 1 counts as shelved; an unknown id or any other value gives false.
        return status != null && status == 1
    }
}
