/*
 * Binds one ranked book row and opens that book's detail page when the row is tapped. bindData
 * stores the Book and fills the cover, title, author, one label, status, word count, exclusive
 * badge, display text and rank number. onClick works only from that stored Book, so a tap before
 * any bind does nothing. A click sets the detail route on the book's ntuModel, records the click,
 * launches the detail screen and reports it with the rankTitle passed at construction.
 */
package com.daltedex.literaturemodule.book.store.rankv3.adapter

import android.view.View
import android.widget.TextView
import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.NtuRoute
import com.cloud.noveltracer.ReadingRecorder
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.ResUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.BookTextUtils
import com.daltedex.literaturemodule.book.detail.BookDetailEntrance
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.global.base.BaseViewHolder
import com.daltedex.literaturemodule.utils.MultiItemData
import com.daltedex.literaturemodule.view.BookCoverView

class RankBookViewHolder(private val rankTitle: String, itemView: View) : BaseViewHolder<MultiItemData>(itemView),View.OnClickListener {

    /**
     * Last bound book; it stays null until bindData runs, and onClick checks it before acting.
     */
    private var book: Book? = null
    private val nameView: TextView = itemView.findViewById(R.id.holder_rank_book_name)
    private val authorView: TextView = itemView.findViewById(R.id.holder_rank_book_author)
    private val coverView: BookCoverView = itemView.findViewById(R.id.holder_rank_book_img)
    private val labelView: TextView = itemView.findViewById(R.id.holder_rank_book_label)
    private val statusView: TextView = itemView.findViewById(R.id.tv_book_status)
    private val wordsView: TextView = itemView.findViewById(R.id.tv_book_words)
    private val rightLabelView: TextView = itemView.findViewById(R.id.tv_right_label1)
    private val dividerView: View = itemView.findViewById(R.id.holder_vertical_fenge)
    private val displayView: TextView = itemView.findViewById(R.id.tv_book_display)
    private val rankNumView: TextView = itemView.findViewById(R.id.num)

    init {
        itemView.setOnClickListener(this)
    }

    override fun bindData(item: MultiItemData) {
        val book = item.data as Book
        this.book = book
        // A missing cover path loads nothing instead of throwing.
        coverView.loadCover(book.bookCoverImage)
        nameView.text = book.bookTitle
        authorView.text = book.bookAuthor
        // With no tags, the classification name fills the label; otherwise only the first tag's
        // name is shown.
        if (book.bookTags.isNullOrEmpty()) {
            labelView.text = book.bookBClassificationName
        } else {
            labelView.text = book.bookTags!![0].name
        }

        // A bookIsFinished of 0 selects the first string resource, and any other value selects the
        // second.
        statusView.text = ResUtils.getString2(if (book.bookIsFinished == 0) R.string.a_00001 else R.string.a_00002)
        displayView.text = book.displayMessage

        BookTextUtils.setBookWordsNum(wordsView, book)
        BookTextUtils.setVisibilityByState(rightLabelView, book.isExclusive)

        // The rank is the adapter layout position, so with a title row at position 0 the first
        // book shows 1. Positions 1 to 3 get the rank_num_1 color and all later ones get
        // rank_num_2.
        val rankNum = layoutPosition
        rankNumView.text = rankNum.toString()
        if (rankNum == 1 || rankNum == 2 || rankNum == 3) {
            rankNumView.setTextColor(ResUtils.getColor(R.color.rank_num_1))
        } else {
            rankNumView.setTextColor(ResUtils.getColor(R.color.rank_num_2))
        }
    }

    override fun onClick(view: View) {
        val book = this.book
        if (book != null) {
            // The route is set before recording, so both the recorded action and the detail
            // entrance carry it.
            book.ntuModel.route = NtuRoute.DETAIL.value
            ReadingRecorder.recordReadAction(NtuAction.CLICK, book.bookId, book.ntuModel)
            val context = itemView.context
            val entrance = BookDetailEntrance(book.bookId, book.bookTitle ?: "", book.ntuModel)
            ActivityLauncher.startBookDetail(context, entrance)
            EventReporter.reportPath("path_new_rankandsort_list_rankbookclick",
                    mapOf("book_id" to book.bookId, "rankid" to rankTitle))
        }
    }

}
