/*
 * Binds one Book to a ranking list row and handles taps on the whole row. bindData fills the
 * cover, classification label, title, author and description views and keeps the Book. onClick
 * uses that kept Book to record a click, open the detail screen and report an analytics event.
 */
package com.daltedex.literaturemodule.book.holder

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
import com.daltedex.literaturemodule.global.base.BaseViewHolder
import com.daltedex.literaturemodule.view.BookCoverView

class BookTotalRankHolder(itemView: View) : BaseViewHolder<Book>(itemView), View.OnClickListener {

    /**
     * Set only by bindData, so a tap that comes before the first bind does nothing.
     */
    private var book: Book? = null
    private val bookNameView: TextView = itemView.findViewById(R.id.holder_book_total_rank_book_name)
    private val authorView: TextView = itemView.findViewById(R.id.holder_book_total_rank_book_author)
    private val coverView: BookCoverView = itemView.findViewById(R.id.holder_book_total_rank_book_img)
    private val labelView: TextView = itemView.findViewById(R.id.holder_book_total_rank_book_label)
    private val descView: TextView = itemView.findViewById(R.id.holder_book_total_rank_book_desc)

    init {
        itemView.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        book?.let {
            // The book's own ntuModel is changed here, so both the recorded action and the detail
            // entrance carry the DETAIL route.
            it.ntuModel.route = NtuRoute.DETAIL.value
            ReadingRecorder.recordReadAction(NtuAction.CLICK, it.bookId, it.ntuModel)
            // A null title is passed on as an empty string.
            ActivityLauncher.startBookDetail(v.context, BookDetailEntrance(it.bookId, it.bookTitle
                    ?: "", it.ntuModel))
            // For example, a book with id 42 reports click_sort_second_book_42.
            EventReporter.reportValue("path_sort", "key_sort", "click_sort_second_book_" + it.bookId)
        }
    }

    override fun bindData(data: Book) {
        book = data
        coverView.loadCover(data.bookCoverImage)
        labelView.text = data.bookBClassificationName
        bookNameView.text = data.bookTitle
        authorView.text = data.bookAuthor
        descView.text = data.bookDesc
    }


}
