/*
 * Renders one search suggestion row for a book entry, colouring the matched part of the title, and
 * routes taps either to reading the book or to a category page. bind must run before a tap does
 * anything, since it stores the source, keyword and book that onPredictClick reports and acts on.
 * Entries whose source is "book_detail" are treated as books, all others as tags.
 */
package com.daltedex.literaturemodule.search.view

import android.content.Context
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.ReadingRecorder
import com.daltedex.library.analytics.EventReporter
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.store.StoreReadHelper
import com.daltedex.literaturemodule.book.store.v2.data.BookCityEntity
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.global.ActivityLauncher
import kotlinx.android.synthetic.main.view_search_predict.view.*

class SearchPredictView(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {

    private var source: String = ""
    private var keyword: String = ""
    private var book: Book? = null
    // True when the bound book's source is "book_detail"; this picks the icon, the tap target and
    // the reported type.
    private var isBookSource: Boolean = false

    fun bind(source: String, keyword: String, data: BookCityEntity) {
        this.source = source
        this.keyword = keyword
        // When data.book is null nothing here changes, so an earlier bind's book and click
        // listener remain.
        data.book?.let {
            book = it
            isBookSource = it.source == "book_detail"
            ivPredict.setImageResource(if (isBookSource) R.drawable.search_result_book else R.drawable.search_result_tag)
            tvPredict.text = SpannedString(SpannableStringBuilder().apply {
                append(it.bookTitle)
                val highLightTitle = it.highlightTitle?.takeIf { !it.isBlank() }
                if (highLightTitle != null) {
                    // Case-insensitive search from the start; a missing title or no match yields
                    // -1 and leaves the text uncoloured.
                    val index = it.bookTitle?.indexOf(highLightTitle, 0, true) ?: -1
                    if (index >= 0) {
                        val span = ForegroundColorSpan(Color.parseColor("#FF7900"))
                        // Colours from the first match for the highlight's length.
                        setSpan(span, index, index + highLightTitle.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                    }
                }
            })
            this.setOnClickListener { onPredictClick() }
            // showLongRecommend marks that the show action was already recorded, so rebinding the
            // same Book object records it only once.
            if (isBookSource && it.showLongRecommend == null) {
                ReadingRecorder.recordReadAction(NtuAction.SHOW, it.bookId, it.ntuModel)
                it.showLongRecommend = true
            }
        }
    }

    private fun onPredictClick() {
        book?.let {
            // Reported before navigation; type is 1 for a book and 0 for a tag, and a null title
            // is sent as empty.
            EventReporter.reportPath(
                "path_search_predict_page_click", mapOf(
                    "source" to source,
                    "content" to keyword,
                    "type" to if (isBookSource) 1 else 0,
                    "name" to (it.bookTitle ?: ""),
                    "book" to it.bookId
                )
            )
            if (isBookSource) {
                StoreReadHelper.toRead(it, context)
            } else {
                // Tag entries open the category screen with the title as the single category; with
                // no title, nothing opens.
                it.bookTitle?.let {
                    ActivityLauncher.startBookCategory(context, arrayListOf(it), "search_predict", true)
                }
            }
        }
    }

    init {
        // Inflates the row layout into this view so ivPredict and tvPredict resolve when bind
        // runs.
        LayoutInflater.from(context).inflate(R.layout.view_search_predict, this)
        source = ""
        keyword = ""
    }


}
