/*
 * Shows one book row and opens the book's detail screen when the row is tapped. bind expects the
 * three-element list that buildItems creates, and it keeps the book and page number for the click
 * handler. A tap reports an analytics value, marks the book's tracking route as detail, records a
 * click and then launches the detail screen.
 */
package com.daltedex.literaturemodule.book.store.booklist

import android.view.View
import android.widget.TextView
import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.NtuRoute
import com.cloud.noveltracer.ReadingRecorder
import com.daltedex.library.analytics.EventReporter
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.detail.BookDetailEntrance
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.global.DataWrapper
import com.daltedex.literaturemodule.global.base.BaseViewHolder
import com.daltedex.literaturemodule.view.BookCoverView

class BookViewHolder(itemView: View) : BaseViewHolder<DataWrapper>(itemView), View.OnClickListener {

    private val nameView: TextView = itemView.findViewById(R.id.holder_book_list_name)
    private val authorView: TextView = itemView.findViewById(R.id.holder_book_list_author)
    private val coverView: BookCoverView = itemView.findViewById(R.id.holder_book_list_img)
    private val labelView: TextView = itemView.findViewById(R.id.holder_book_list_label)
    private val descView: TextView = itemView.findViewById(R.id.holder_book_list_desc)
    private var book:Book? = null
    private var position:Int = 0

    init {
        itemView.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        // book!! throws if the row is tapped before bind has run. Page 2 and book id 15 give
        // "click_book_list_2_15".
        EventReporter.reportValue("path_store", "key_store", "click_book_list_${position}_${book!!.bookId}")
        book?.let { book ->
            book.ntuModel.route = NtuRoute.DETAIL.value
            ReadingRecorder.recordReadAction(NtuAction.CLICK, book.bookId, book.ntuModel);
            ActivityLauncher.startBookDetail(v.context,
                    BookDetailEntrance(book.bookId, book.bookTitle ?: "", book.ntuModel))
        }
    }

    override fun bind(data: DataWrapper) {
        // Index 0, the listener wrapper, is not used here; indices 1 and 2 follow the order that
        // buildItems uses.
        val args = data.value as ArrayList<DataWrapper>
        book = args[1].value as Book
        // This is the page number given to the fragment, not the row's position in the adapter.
        position = args[2].value as Int
        book!!.let {
            // A book without a cover image loads nothing instead of throwing.
            coverView.loadCover(it.bookCoverImage)
            labelView.text = it.bookBClassificationName
            nameView.text = it.bookTitle
            authorView.text = it.bookAuthor
            descView.text = it.bookDesc
        }
    }
}
