/*
 * Draws one book in the strip as a cover plus a board overlay whose visibility follows the book's
 * selected flag. highlight shows the board and grows cover and board to 1.15× over 1000 ms.
 * resetHighlight hides the board and returns both views to 1.0× over 500 ms.
 */
package com.daltedex.literaturemodule.book.store.v2.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout

import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.view.BookCoverView

import java.util.HashMap

class BookStoreNewItemView(context: Context, attrs: AttributeSet?) : ConstraintLayout(context,
    attrs) {

    private var viewCache: HashMap<Int, View?>? = null

    private var book: Book? = null
    init {
        LayoutInflater.from(context).inflate(R.layout.holder_store_new_book_selected_item, this)
    }

    fun highlight() {
        getCachedView(R.id.view_board)!!.visibility = View.VISIBLE
        (getCachedView(R.id.book_cover_view) as BookCoverView).animate()
            .scaleX(1.15F)
            .scaleY(1.15F)
            .setDuration(1000)
            .start()

        (getCachedView(R.id.view_board))!!.animate()
            .scaleX(1.15F)
            .scaleY(1.15F)
            .setDuration(1000)
            .start()
    }

    fun bindBook(book: Book) {
        this.book = book
        (getCachedView(R.id.book_cover_view) as BookCoverView).loadCover(book.bookCoverImage)
        // Only visibility follows book.selected and scale is left alone, so a rebound view keeps
        // any scale set by highlight until resetHighlight runs.
        if (book.selected) {
            getCachedView(R.id.view_board)!!.visibility = View.VISIBLE
        } else {
            getCachedView(R.id.view_board)!!.visibility = View.GONE
        }
    }

    /**
     * The board is hidden at once rather than after the shrink, so it vanishes while the cover is
     * still scaled up.
     */
    fun resetHighlight() {
        getCachedView(R.id.view_board)!!.visibility = View.GONE

        (getCachedView(R.id.book_cover_view) as BookCoverView).animate()
            .scaleX(1.0F)
            .scaleY(1.0F)
            .setDuration(500)
            .start()

        (getCachedView(R.id.view_board))!!.animate()
            .scaleX(1.0F)
            .scaleY(1.0F)
            .setDuration(500)
            .start()
    }

    /**
     * Uses the same lazy id-to-view map as the pager view; stored nulls are looked up again on the
     * next call.
     */
    fun getCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache?.get(id)
        if (view == null) {
            view = findViewById(id)
            viewCache?.put(id, view)
        }
        return view
    }
}
