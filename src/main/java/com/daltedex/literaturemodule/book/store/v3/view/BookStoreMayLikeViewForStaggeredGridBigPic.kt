/*
 * Renders one big-picture book card in a staggered grid and routes its taps. bindData stores the
 * book and fills the cover, title and description, then shows one kind of badge: a rank line, else
 * a recommendation reason, else tag labels. getRecorderHelper uses the stored book for exposure
 * tracking. onClick also uses it, opening a ranking screen for rank taps and the reader for other
 * taps.
 */
package com.daltedex.literaturemodule.book.store.v3.view

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.NtuRoute
import com.cloud.noveltracer.ReadingRecorder
import com.daltedex.library.analytics.EventReporter
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.read.BookReadEntrance
import com.daltedex.literaturemodule.book.store.v2.data.BookCityEntity
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.record.BookRecordHelper
import com.daltedex.literaturemodule.record.ExposureRecorder
import com.daltedex.literaturemodule.record.RecorderProvider
import com.daltedex.literaturemodule.ticket.UnlockTicketDelegate
import kotlinx.android.synthetic.main.item_may_like_4_staggered_big_pic.view.*

class BookStoreMayLikeViewForStaggeredGridBigPic constructor(context: Context, attrs: AttributeSet?)
    : FrameLayout(context, attrs), RecorderProvider, View.OnClickListener {

    // Set only by bindData with a non-null book; until then clicks and exposure recording see
    // null.
    private var book: Book? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.item_may_like_4_staggered_big_pic, this)
    }

    fun bindData(data: BookCityEntity) {
        // A null book leaves the views and the stored book as the previous bind left them.
        val book = data.book ?: return
        this.book = book
        setOnClickListener(this)

        cover?.loadCover(book.bookCoverImage)
        UnlockTicketDelegate.showNewBookMark(book) { flag ->
            cover?.setUnlockTicketVisible(flag)
        }
        title.text = book.bookTitle ?: ""
        // Non-empty recommendation words take the place of the description.
        desc.text = if (book.bookRecommendWords.isNullOrEmpty()) book.bookDesc else book.bookRecommendWords

        // Every badge view is hidden first so a reused card never keeps an earlier book's badge;
        // the branches below reveal just one kind.
        tagView?.visibility = View.GONE
        rank?.visibility = View.GONE
        label1?.visibility = View.GONE
        label2?.visibility = View.GONE

        book.details?.let {
            // Ranks 1 through 50 win and the method returns after showing them, so the reason and
            // tags are skipped.
            if (it.rankNo in 1..50) {
                var rankTag = "${it.rankTitle}"
                it.rankLabelName?.let { labelName ->
                    rankTag = labelName + it.rankTitle
                }
                // For rankNo 3 the bold suffix is " 第3名", appended after the label-and-title
                // prefix.
                val rankName = " 第${it.rankNo}名"
                rank.text = SpannedString(SpannableStringBuilder().apply {
                    append(rankTag)
                    append(rankName, StyleSpan(android.graphics.Typeface.BOLD), Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                })
                rank?.visibility = View.VISIBLE
                // onClick tells rank taps apart by the R.id.rank view id.
                rank?.setOnClickListener(this)
                return
            }
        }
        // A non-blank reason is shown only without a qualifying rank, and it keeps the tags
        // hidden.
        if (!book.rcdReasion.isNullOrBlank()) {
            tagView?.visibility = View.VISIBLE
            tagView?.text = book.rcdReasion
            return
        }
        // Only tags at positions 0 and 2 are written; a single tag shows only label1.
        book.bookTags?.forEachIndexed { index, bookTag ->
            if (index == 0) {
                label1?.text = bookTag.name
                label1?.visibility = View.VISIBLE
            } else if (index == 2) {
                label2?.text = bookTag.name
                label2?.visibility = View.VISIBLE
            }
        }

    }

    override fun getRecorderHelper(): ExposureRecorder? {
        // A new helper is built on each call from the book stored at that moment.
        return BookRecordHelper(this, book)
    }

    override fun onClick(v: View?) {
        // Any other click, including on the card itself, opens the reader.
        if (v != null && v.id == R.id.rank) {
            book?.let {
                ActivityLauncher.noOpStart(v.context, it.bookAClassification, it.details?.rankTitle, it.details?.rankLabelId, it.details?.rankLabelType)
            }
        } else {
            book?.let {
                // 埋点
                it.ntuModel.route = NtuRoute.READER.value
                // The route is set first, so the recorded click and the reader share the same
                // updated model.
                ReadingRecorder.recordReadAction(NtuAction.CLICK, it.bookId, it.ntuModel)
                ActivityLauncher.startReader(context, BookReadEntrance(
                        bookId = it.bookId, ntuModel = it.ntuModel
                ))
            }
            // Reported on every non-rank click, even when no book is bound.
            EventReporter.reportValue("path_book_city", "key_ymal_click", "book")
        }
    }

}
