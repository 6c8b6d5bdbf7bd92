/*
 * A store book card that inflates its layout once and is filled by bindBook with the title,
 * trimmed description, formatted score, cover, exclusive label, up to two tags and a status line.
 * bindBook also registers the card and its cover as click targets. The bound book is kept in one
 * field that both onClick and getRecorderHelper read. Until bindBook runs, a click does nothing
 * and the exposure recorder receives null. A click sets the book's tracking model to the detail
 * route, records a CLICK action, then opens the book detail screen.
 */
package com.daltedex.literaturemodule.book.store.v2.view

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.NtuRoute
import com.cloud.noveltracer.ReadingRecorder
import com.daltedex.library.utils.ResUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.detail.BookDetailEntrance
import com.daltedex.literaturemodule.book.store.v2.data.FinishBookBean
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.record.ExposureRecorder
import com.daltedex.literaturemodule.record.RecorderProvider
import com.daltedex.literaturemodule.utils.CountFormatUtils
import com.daltedex.literaturemodule.view.BookCoverView
import com.daltedex.literaturemodule.view.MediumBoldTextView

class FinishBookViewNew(context: Context, attrs: AttributeSet?) :
    ConstraintLayout(context, attrs), RecorderProvider, View.OnClickListener {

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_book_new, this)
    }

    /**
     * The last bound book; each bindBook call replaces it, so clicks and exposure records always
     * refer to the most recent binding.
     */
    private var book: FinishBookBean? = null

    /**
     * A new recorder is built on every call and captures the book bound at that moment, which is
     * null before the first bind.
     */
    override fun getRecorderHelper(): ExposureRecorder {
        return FinishBookRecorder(findViewById<ConstraintLayout>(R.id.book_view_container), book)
    }

    /**
     * With hideStatistic true, the status and popularity line is set to empty text instead of
     * being hidden.
     */
    fun bindBook(book: FinishBookBean, hideStatistic: Boolean = false) {
        this.book = book
        findViewById<TextView>(R.id.tv_book_name).text = book.bookTitle
        findViewById<TextView>(R.id.tv_book_summarize).text = book.bookDesc?.trim()
        val rating = String.format(ResUtils.getString2(R.string.book_score), book.rating)
        findViewById<MediumBoldTextView>(R.id.book_score_like).text = rating

        findViewById<BookCoverView>(R.id.bv_book_cover).loadCover(book.bookCoverImage)

        // Only the value 1 shows the exclusive label; 0 or any other value hides it.
        if (1 == book.isExclusive) {
            findViewById<TextView>(R.id.tv_right_label).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.tv_right_label).visibility = View.GONE
        }

        // Both tags are reset to GONE first, so a reused card does not keep tags from a previously
        // bound book.
        findViewById<TextView>(R.id.tv_tag1).visibility = View.GONE
        findViewById<TextView>(R.id.tv_tag2).visibility = View.GONE

        if (!TextUtils.isEmpty(book.bookBClassificationName)) {
            findViewById<TextView>(R.id.tv_tag1).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_tag1).text = book.bookBClassificationName
        }

        // Only the first tag is used; getOrNull yields null for an empty list, so a null or empty
        // list, or a blank name, leaves the second tag hidden.
        val tagName = book.bookTags?.getOrNull(0)?.name
        if (tagName.isNullOrBlank().not()) {
            findViewById<TextView>(R.id.tv_tag2).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_tag2).text = tagName
        }

        // The line is built as the status text, then " · " and the popularity label; if the
        // formatted label is empty, only the status text remains.
        val tagAndPlayCount = StringBuilder()
        if (!hideStatistic) {
            // A bookIsFinished of 1 selects a_00002; any other value selects a_00001.
            val finishText = if (book.bookIsFinished == 1) {
                ResUtils.getString2(R.string.a_00002)
            } else {
                ResUtils.getString2(R.string.a_00001)
            }
            tagAndPlayCount.append(finishText)
            val popularityText = CountFormatUtils.formatIntLabel(book.popularity)
            if (popularityText.isNotEmpty()) {
                tagAndPlayCount.append(" · ").append(popularityText)
            }
        }
        // This is assigned on every bind, so hiding statistics also clears text left by an earlier
        // book.
        findViewById<TextView>(R.id.tv_tag).text = tagAndPlayCount.toString()
        this.setOnClickListener(this)
        findViewById<BookCoverView>(R.id.bv_book_cover)?.setOnClickListener(this)
    }

    override
    fun onClick(v: View?) {
        book?.let {
            // The shared ntuModel is changed before use, so both the click record and the detail
            // entrance carry the DETAIL route.
            it.ntuModel.route = NtuRoute.DETAIL.value
            ReadingRecorder.recordReadAction(NtuAction.CLICK, it.bookId, it.ntuModel)
            // A null title is passed as an empty string.
            val entrance = BookDetailEntrance(it.bookId, it.bookTitle ?: "", it.ntuModel)
            ActivityLauncher.startBookDetail(context, entrance)
        }
    }
}
