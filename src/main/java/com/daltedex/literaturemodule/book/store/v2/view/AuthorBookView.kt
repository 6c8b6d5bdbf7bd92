/*
 * Renders one book as a row. bindBook stores the book and fills the inflated layout with its
 * title, trimmed description, rating, cover, exclusive label, up to two tags and a
 * status/popularity line, then registers this view as click listener on the row and the cover.
 * onClick reads the stored book to set the tracing route to detail, log a click trace, open the
 * detail screen and record an analytics event. Clicks before the first bind do nothing, because
 * onClick returns early while no book is stored.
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
import com.cloud.noveltracer.NtuActionTracer
import com.daltedex.library.analytics.event.EventTracker
import com.daltedex.library.utils.StringResources
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.global.BookNavigator
import com.daltedex.literaturemodule.utils.CountFormatUtils as PopularityFormatter
import com.daltedex.literaturemodule.view.BookCoverView
import com.daltedex.literaturemodule.view.MediumBoldTextView

class AuthorBookView(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs), View.OnClickListener {
    private var book: Book? = null
    init {
        // Inflates with this view as parent, so the layout's children become children of this
        // ConstraintLayout and bindBook's findViewById calls can reach them.
        LayoutInflater.from(context).inflate(R.layout.layout_book_new, this)
    }


    override fun onClick(v: View?) {
        val book = this.book ?: return
        // The route is written into the book's own ntuModel before tracing, so both the trace and
        // the detail navigation carry the detail route.
        book.ntuModel.route = NtuRoute.DETAIL.value
        NtuActionTracer.trace(NtuAction.CLICK, book.bookId, book.ntuModel)
        BookNavigator.openBookDetail(context, book.bookId, book.ntuModel)
        val map = mutableMapOf<String, Any>()
        map["click"] = "book"
        map["book_id"] = book.bookId
        EventTracker.record("path_author_click", map)
    }

    fun bindBook(book: Book, isSearch: Boolean = false) {
        this.book = book
        findViewById<TextView>(R.id.tv_book_name).text = book.bookTitle
        findViewById<TextView>(R.id.tv_book_summarize).text = book.bookDesc?.trim()
        // The rating is inserted into the localized book_score format string.
        findViewById<MediumBoldTextView>(R.id.book_score_like).text = String.format(
                StringResources.instance.getString(R.string.book_score),
                book.rating
        )
        findViewById<BookCoverView>(R.id.bv_book_cover).loadCover(book.bookCoverImage)
        findViewById<TextView>(R.id.tv_right_label).apply {
            if (book.isExclusive == 1) visibility = View.VISIBLE else visibility = View.GONE
        }
        // Both tags are hidden first so a view bound again keeps no tag from an earlier book; each
        // is shown again only if its source has text.
        val tag1 = findViewById<TextView>(R.id.tv_tag1).apply { visibility = View.GONE }
        val tag2 = findViewById<TextView>(R.id.tv_tag2).apply {
            visibility = View.GONE
        }
        if (!TextUtils.isEmpty(book.bookBClassificationName)) {
            tag1.visibility = View.VISIBLE
            tag1.text = book.bookBClassificationName
        }
        // Only the first tag is used, and only if its name is non-blank; a null or empty tag list
        // leaves tag2 hidden.
        book.bookTags?.getOrNull(0)?.let {
            val name = it.name
            if (name != null && name.isNotBlank()) {
                tag2.visibility = View.VISIBLE
                tag2.text = name
            }
        }
        // Status and popularity line is left empty when isSearch is set
        val builder = StringBuilder()
        if (!isSearch) {
            // A finished flag of exactly 1 selects a_00002; any other value selects a_00001.
            builder.append(if (book.bookIsFinished == 1) StringResources.instance.getString(R.string.a_00002) else StringResources.instance.getString(R.string.a_00001))
            val popularity = PopularityFormatter.format(book.popularity)
            // The separator is added only when the formatted popularity is non-empty, so the line
            // never ends with a dangling dot.
            if (popularity.isNotEmpty()) {
                builder.append(" · ")
                builder.append(popularity)
            }
        }
        findViewById<TextView>(R.id.tv_tag).text = builder.toString()
        // Listeners are set on every bind; a repeated bind replaces them with the same listener.
        setOnClickListener(this)
        findViewById<View?>(R.id.bv_book_cover)?.setOnClickListener(this)
    }

}
