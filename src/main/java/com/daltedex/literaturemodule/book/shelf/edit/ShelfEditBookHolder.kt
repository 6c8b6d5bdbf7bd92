/*
 * Shows one book in the edit grid with its cover, its title, an overlay frame shown when its show
 * status is "0", and a check mark and highlight that follow the book's selected flag. A full bind
 * stores the book and casts the payload to the callback. After that, a tap flips the flag and
 * notifies the callback, which leads to the partial rebind that refreshes only the check and
 * highlight views.
 */
package com.daltedex.literaturemodule.book.shelf.edit

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.global.base.BaseViewHolder
import com.daltedex.literaturemodule.view.BookCoverView

class ShelfEditBookHolder constructor(itemView: View) : BaseViewHolder<Book>(itemView), View.OnClickListener {

    private val coverView: BookCoverView = itemView.findViewById(R.id.holder_shelf_edit_book_image)
    private val coverFrame: FrameLayout = itemView.findViewById(R.id.fl_off_shelf)
    private val checkView: ImageView = itemView.findViewById(R.id.holder_shelf_edit_book_check)
    private val titleView: TextView = itemView.findViewById(R.id.holder_shelf_edit_book_title)
    private val selectedView: View = itemView.findViewById(R.id.selected_view)
    private var book: Book? = null
    private var callBack: BookSelectListener? = null

    init {
        itemView.setOnClickListener(this)
    }

    override fun onClick(view: View) {
        // Taps before the first full bind are ignored, since the full bind is where the book and
        // the callback are set.
        if (callBack != null && book != null) {
            book?.selected = !book!!.selected
            callBack?.onBookSelected(book!!)
        }
    }

    override fun bindDataWithPayload(bean: Book, payload: Any) {
        super.bindDataWithPayload(bean, payload)
        book = bean
        // The payload must be a BookSelectListener; any other object throws ClassCastException.
        callBack = payload as BookSelectListener
        titleView.text = bean.bookTitle
        // A null cover skips loading and leaves the cover view unchanged.
        bean.bookCoverImage?.apply {
            coverView.loadHalfCornerCover(this)
        }
        coverFrame.visibility = if (bean.bookShowStatus == "0") View.VISIBLE else View.GONE
        checkView.isSelected = bean.selected
        selectedView.visibility = if (bean.selected) View.VISIBLE else View.GONE
    }

    /**
     * Refreshes only the selection views and keeps the book and callback set by the last full
     * bind.
     */
    override fun bindDataWithPayloads(t: Book, payload0: Any, payload1: Any) {
        super.bindDataWithPayloads(t, payload0, payload1)
        checkView.isSelected = t.selected
        selectedView.visibility = if (t.selected) View.VISIBLE else View.GONE
    }
}
