/*
 * Shows a book's cover, title and first tag in one row, and reports one show event per Book object
 * through ReadingRecorder.
 */
package com.daltedex.literaturemodule.welfare.adapter

import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseViewHolder
import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.ReadingRecorder
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.view.BookCoverView

class ReadingBountyBookViewHolder(itemView: View) : BaseViewHolder(itemView) {

    private val bookCover: BookCoverView = itemView.findViewById(R.id.ivBookCover)
    private val bookTitle: TextView = itemView.findViewById(R.id.tvBookTitle)
    private val bookTag: TextView = itemView.findViewById(R.id.tvBookTag)

    fun bind(book: Book) {
        bookCover.loadHalfCornerCover(book.bookCoverImage)
        bookTitle.text = book.bookTitle
        val bookTags = book.getAllTags(true)
        // With no tags the label becomes INVISIBLE rather than GONE, so it keeps its layout space.
        bookTags.firstOrNull()?.let {
            bookTag.text = it
            bookTag.visibility = View.VISIBLE
        } ?: let {
            bookTag.visibility = View.INVISIBLE
        }
        // The flag is set on the Book itself, so binding the same object again, for example when
        // scrolling back, records no second show. A Book whose field is still null records again.
        if (book.showLongRecommend == null) {
            ReadingRecorder.recordReadAction(NtuAction.SHOW, book.bookId, book.ntuModel)
            book.showLongRecommend = true
        }
    }
}
