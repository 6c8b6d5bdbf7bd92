/*
 * Callbacks for shelf changes; only onBookAdded must be implemented.
 */
package com.daltedex.literaturemodule.book.shelf

interface IBookShelfListener {
    fun onBookAdded(bookId: Long, addTime: Long)

    fun onEditModeChanged(editMode: Boolean) {}

    fun onBooksRemoved(bookIds: List<Long>) {}
}
