package com.daltedex.literaturemodule.book.shelf

/**
 * The shelf listener under the name and callback the reader implements: [BookShelfManager]
 * dispatches [onBookAdded], which reaches [onBookAddedToShelf] with the book id and the time it was
 * shelved.
 */
interface BookShelfListener : IBookShelfListener {
    fun onBookAddedToShelf(bookId: Long, categoryId: Long)

    override fun onBookAdded(bookId: Long, addTime: Long) = onBookAddedToShelf(bookId, addTime)
}
