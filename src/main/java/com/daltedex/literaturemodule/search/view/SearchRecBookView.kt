/*
 * Fills a search recommendation card from one Book: a blurred cover backdrop under a colour mask,
 * the cover, the title, up to three tags and one recommendation text. `bind` is the only entry
 * point. It stores the book, source and position in fields so that the click listener reads them
 * when a click happens. The first time a given Book is bound, it picks a recommendation at random,
 * records the choice on the Book, and reports a show event. Later binds of the same Book reuse the
 * stored choice, so the card shows the same text and does not report the show again.
 */
package com.daltedex.literaturemodule.search.view

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.request.RequestOptions
import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.ReadingRecorder
import com.daltedex.imageloader.module.ImageLoader
import com.daltedex.library.adjust.CampaignConfig
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.view.textview.DDinProMediumTextView
import com.daltedex.library.view.textview.LoraItalicTextView
import com.daltedex.library.view.textview.ManropeRegularTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.store.StoreReadHelper
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.data.db.entity.BookRecInfo
import com.daltedex.literaturemodule.utils.transform.BlurTransformation
import com.daltedex.literaturemodule.view.BookCoverView
import app.util.dimen.DimenUtils

class SearchRecBookView : ConstraintLayout {

    /**
     * Inflates the card layout into this view itself. Every `findViewById` in `bind` depends on
     * this having run.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.item_search_recommend_book, this)
    }

    /**
     * These hold the values from the latest `bind`, and the click listener reads them only when a
     * click happens.
     */
    private var book: Book? = null
    private var recInfo: BookRecInfo? = null
    private var source: String = ""
    private var position: Int = 0

    fun bind(book: Book, bg: Int, source: String, position: Int) {
        this.book = book
        this.source = source
        this.position = position
        // The mask is tinted with the caller's colour and sits over the blurred copy of the cover
        // that is loaded next.
        findViewById<View>(R.id.bookMask).setBackgroundColor(bg)
        ImageLoader.with(context).load(book.bookCoverImage)
                .apply(RequestOptions.bitmapTransform(BlurTransformation(25, 5)))
                .into(findViewById<AppCompatImageView>(R.id.bookBlur))
        findViewById<BookCoverView>(R.id.bookCover).loadHalfCornerCover(book.bookCoverImage)
        findViewById<ManropeRegularTextView>(R.id.bookTitle).text = book.bookTitle

        // On first show pick a random recommendation and remember it; on rebinding reuse the remembered one
        if (book.showLongRecommend == null) {
            // `randomOrNull` gives null when the list is null or empty. In that case `showRecId`
            // and the reported type are both "", and the card falls through to the short layout
            // with an empty text.
            recInfo = book.recommendations?.randomOrNull()
            book.showRecId = recInfo?.recId ?: ""
            val type = recInfo?.recId ?: ""
            EventReporter.reportPath("path_search_comment_show", mapOf("source" to source, "camp" to (CampaignConfig.getBookIdOutsideSpecialRange()
                    ?: 0L), "book" to book.bookId, "order" to position, "type" to type))
            // Marking the Book rather than the view means that re-binding the same Book object,
            // for example after scrolling, skips this block and reports nothing again.
            ReadingRecorder.recordReadAction(NtuAction.SHOW, book.bookId, book.ntuModel)
            book.showLongRecommend = true
        } else {
            // If no recommendation has the stored id (for instance the id is ""), `recInfo`
            // becomes null and the short layout below shows only spaces.
            recInfo = book.recommendations?.find { it.recId == book.showRecId }
        }

        // Long texts get smaller margins, five lines and 14dip type. Other texts get 24/30dp
        // margins, four lines and 16dip. Both branches set every property because the view may be
        // rebound from one case to the other.
        if (recInfo?.isLong() == true) {
            findViewById<AppCompatImageView>(R.id.bookMark).layoutParams = (findViewById<AppCompatImageView>(R.id.bookMark).layoutParams as ViewGroup.MarginLayoutParams).apply { topMargin = DimenUtils.dpToPx(6.5f) }
            findViewById<LoraItalicTextView>(R.id.bookRecommend).layoutParams = (findViewById<LoraItalicTextView>(R.id.bookRecommend).layoutParams as ViewGroup.MarginLayoutParams).apply { topMargin = DimenUtils.dpToPx(14.5f) }
            findViewById<LoraItalicTextView>(R.id.bookRecommend).maxLines = 5
            findViewById<LoraItalicTextView>(R.id.bookRecommend).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
            // The leading spaces push the first line of text to the right. The long case uses one
            // more space than the short case.
            findViewById<LoraItalicTextView>(R.id.bookRecommend).text = "       ${recInfo?.recContent ?: ""}"
        } else {
            findViewById<AppCompatImageView>(R.id.bookMark).layoutParams = (findViewById<AppCompatImageView>(R.id.bookMark).layoutParams as ViewGroup.MarginLayoutParams).apply { topMargin = DimenUtils.dpToPx(24f) }
            findViewById<LoraItalicTextView>(R.id.bookRecommend).layoutParams = (findViewById<LoraItalicTextView>(R.id.bookRecommend).layoutParams as ViewGroup.MarginLayoutParams).apply { topMargin = DimenUtils.dpToPx(30f) }
            findViewById<LoraItalicTextView>(R.id.bookRecommend).maxLines = 4
            findViewById<LoraItalicTextView>(R.id.bookRecommend).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
            findViewById<LoraItalicTextView>(R.id.bookRecommend).text = "      ${recInfo?.recContent ?: ""}"
        }

        // Only the first three tags are shown. Each label is set to VISIBLE or GONE on every bind
        // so that a recycled card does not keep a stale tag.
        val tags = book.getAllTags(true)
        tags.getOrNull(0)?.let {
            findViewById<DDinProMediumTextView>(R.id.bookLabel1).text = it
            findViewById<DDinProMediumTextView>(R.id.bookLabel1).visibility = View.VISIBLE
        } ?: run {
            findViewById<DDinProMediumTextView>(R.id.bookLabel1).visibility = GONE
        }
        tags.getOrNull(1)?.let {
            findViewById<DDinProMediumTextView>(R.id.bookLabel2).text = it
            findViewById<DDinProMediumTextView>(R.id.bookLabel2).visibility = View.VISIBLE
        } ?: run {
            findViewById<DDinProMediumTextView>(R.id.bookLabel2).visibility = GONE
        }
        tags.getOrNull(2)?.let {
            findViewById<DDinProMediumTextView>(R.id.bookLabel3).text = it
            findViewById<DDinProMediumTextView>(R.id.bookLabel3).visibility = View.VISIBLE
        } ?: run {
            findViewById<DDinProMediumTextView>(R.id.bookLabel3).visibility = GONE
        }
        // The listener reads the fields at click time. It reports the click with the same keys as
        // the show event, then hands the book to the reader.
        setOnClickListener { v ->
            this.book?.let {
                EventReporter.reportPath("path_search_comment_click", mapOf("source" to this.source, "camp" to (CampaignConfig.getBookIdOutsideSpecialRange()
                        ?: 0L), "book" to it.bookId, "order" to this.position, "type" to (this.recInfo?.recId ?: "")))
                StoreReadHelper.toRead(it, v.context)
            }
        }
    }

}
