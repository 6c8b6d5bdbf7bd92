/*
 * Wraps a Book as an a_2 whose a() always returns null.
 */
package com.daltedex.literaturemodule.view

import com.daltedex.literaturemodule.data.db.entity.Book
import com.stx.xhb.androidx.c.a_2

class BookItem(val book: Book) : a_2 {
    override fun a(): String? {
        return null
    }
}
