/*
 * Shows one recommended book: an optional reason line, the book card, and an optional comment
 * block that opens the book's detail page. setBookData fills all three from a BookCityEntity and
 * keeps the book, which the comment click and the exposure helper then use. getRecorderHelper
 * builds its helper from the book held at call time, so it needs setBookData first. Views are
 * reached through a lazily built id cache.
 */
package com.daltedex.literaturemodule.book.store.v2.view

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.LeadingMarginSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.NtuRoute
import com.cloud.noveltracer.ReadingRecorder
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.DensityUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.detail.BookDetailEntrance
import com.daltedex.literaturemodule.book.store.v2.data.BookCityEntity
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.record.BookRecordHelper
import com.daltedex.literaturemodule.record.ExposureRecorder
import com.daltedex.literaturemodule.record.RecorderProvider

class TitleBookView(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs),
    RecorderProvider, View.OnClickListener {

    init {
        LayoutInflater.from(context).inflate(R.layout.view_title_book, this)
    }


    /**
     * A new BookRecordHelper is built on each call, and before any data is set it receives a null
     * book.
     */
    override fun getRecorderHelper(): ExposureRecorder {
        val view = findViewCached(R.id.book_like_item) as BookViewNew
        return BookRecordHelper(view, book)
    }

    override fun onClick(v: View?) {
        if (v == null) return
        // Only the comment block is registered with this listener. A click before any book is
        // bound does nothing.
        if (v.id == R.id.rl_comment_layout) {
            book?.let {
                // The route is set on the book's own model, so the recorded CLICK and the detail
                // screen both get the DETAIL route.
                it.ntuModel.route = NtuRoute.DETAIL.value
                ReadingRecorder.recordReadAction(NtuAction.CLICK, it.bookId, it.ntuModel)
                ActivityLauncher.startBookDetail(context, BookDetailEntrance(it.bookId, it.bookTitle
                    ?: "", it.ntuModel))
                EventReporter.reportValue("path_new_store","key_tab_may_like_bookcomment","click_"+it.bookId)
            }
        }
    }

    private var book: Book? = null

    fun setBookData(item: BookCityEntity) {

        // A missing or empty reason hides the title line.
        if (!TextUtils.isEmpty(item.book?.rcdReasion)) {
            (findViewCached(R.id.tv_like_title) as TextView).visibility = View.VISIBLE
            (findViewCached(R.id.tv_like_title) as TextView).text = item.book?.rcdReasion
        } else {
            (findViewCached(R.id.tv_like_title) as TextView).visibility =View.GONE
        }


        // A null book leaves the previous book and card content in place.
        item.book?.let {
            book = it
            (findViewCached(R.id.book_like_item) as BookViewNew).bindBook(it)
        }

        (findViewCached(R.id.rl_comment_layout) as ConstraintLayout).visibility = View.GONE
        (findViewCached(R.id.rl_comment_layout) as ConstraintLayout).setOnClickListener(this)
        // The block was hidden just above and is shown only when the trimmed comment is non-empty,
        // so whitespace-only comments stay hidden. The show event fires once per such bind.
        item.book?.let {
            if (!TextUtils.isEmpty(it.bookComment?.content?.trim())) {
                (findViewCached(R.id.rl_comment_layout) as ConstraintLayout).visibility = View.VISIBLE
                (findViewCached(R.id.txt_comment) as TextView).text =
                    buildIndentedSpan(44f, it.bookComment?.content)
                EventReporter.reportValue("path_new_store","key_tab_may_like_bookcomment","show_"+(item.book?.bookId))
            }
        }
    }

    /**
     * LeadingMarginSpan.Standard takes the first-line margin and then the margin for the rest. So
     * this indents the first line by marginRightDp, converted with DensityUtils.dpToPx (44 dp
     * here), and leaves later lines at zero.
     */
    private fun buildIndentedSpan(
        marginRightDp: Float,
        content: String?
    ): SpannableString {
        return if (content != null) {
            val indentedText = SpannableString(content)

            val indentIndentation = 0
            val indentMarginRight = DensityUtils.dpToPx(marginRightDp)

            val hangingIndenting = LeadingMarginSpan.Standard(indentMarginRight, indentIndentation)

            indentedText.setSpan(hangingIndenting, 0, content.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            indentedText
        } else {
            // A null comment gives an empty span.
            SpannableString("")
        }
    }

    fun findViewCached(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }

        var view = viewCache!!.get(id)
        if (view == null) {
            view = findViewById(id)
            viewCache!!.put(id, view)
        }
        return view
    }

    private var viewCache: HashMap<Int, View>? = null


}
