/*
 * Serializable launch arguments for BookListActivity; @JvmOverloads lets Java callers omit
 * trailing defaults, and toString prints only the id.
 */
package com.daltedex.literaturemodule.book.store.booklist

import java.io.Serializable

class BookListEntrance @JvmOverloads constructor(
    var bookListId: Int, var bookId: Long, var nid: String = "",
    var isCrs: Int = 0,
    var from: String = ""
) : Serializable {

    override fun toString(): String {
        return "BookListEntrance{" + "BookListId=" + bookListId + '}'
    }
}
