/*
 * Renders one book row in search results and routes its taps. bind stores the analytics context
 * (source, content, style, style2) and the Book. It then fills the cover, title, subtitle, tags
 * and like button, and makes the whole row clickable. Later taps read those stored fields, so bind
 * has to run before any click. A like tap reports a "shelf" action and adds the book to the shelf,
 * while any other tap reports "click" and opens the reader. Child views are found once and cached
 * by id.
 */
package com.daltedex.literaturemodule.search.view

import android.content.Context
import android.text.Html
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.ReadingRecorder
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.view.textview.ManropeBoldTextView
import com.daltedex.library.view.textview.ManropeRegularTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.shelf.BookShelfManager
import com.daltedex.literaturemodule.book.store.StoreReadHelper
import com.daltedex.literaturemodule.book.store.model.StyledBookLabel
import com.daltedex.literaturemodule.book.store.v2.data.BookCityEntity
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.search.SearchHistoryStore
import com.daltedex.literaturemodule.view.BookCoverView
import com.daltedex.literaturemodule.view.BookLabelView

class SearchBookView(context: Context, attrs: AttributeSet?) :
    ConstraintLayout(context, attrs), View.OnClickListener {

    /**
     * Created on first use; maps a view id to the child found under this layout (see
     * getChildView).
     */
    private var viewCache: HashMap<Int, View?>? = null

    private var book: Book? = null

    /**
     * Analytics context from the last bind, sent unchanged in every click report; empty strings
     * until bind runs.
     */
    private var source: String = ""
    private var content: String = ""
    private var style: String? = null
    /**
     * Sent as the "style" field of click reports, while style only decides the reported search
     * type.
     */
    private var style2: Int = 0

    init {
        LayoutInflater.from(context).inflate(R.layout.view_search_book, this)
        source = ""
        content = ""
    }

    fun bind(
        source: String,
        content: String,
        style: String?,
        style2: Int,
        data: BookCityEntity
    ) {
        this.source = source
        this.content = content
        this.style = style
        this.style2 = style2
        // Stored even when data.book is null; then no view is refreshed, and both click paths find
        // no book and do nothing.
        book = data.book
        data.book?.let {
            (getChildView(R.id.bookCover) as BookCoverView).loadHalfCornerCover(it.bookCoverImage)
            (getChildView(R.id.bookTitle) as ManropeBoldTextView).text = if (it.highlightTitle.isNullOrEmpty()) {
                    // Uses the plain title when there is no highlight markup; otherwise the HTML
                    // in highlightTitle is parsed into styled text.
                    it.bookTitle
                } else {
                    Html.fromHtml(it.highlightTitle)
                }
            (getChildView(R.id.bookSubTitle) as ManropeRegularTextView).text = it.bookDesc
            bindTags()
            bindLikeButton()
            setOnClickListener(this)
            // showLongRecommend is null only on a Book instance not yet shown. Setting it to true
            // means that binding the same instance again records SHOW only once.
            if (it.showLongRecommend == null) {
                ReadingRecorder.recordReadAction(
                    NtuAction.SHOW,
                    it.bookId,
                    it.ntuModel
                )
                it.showLongRecommend = true
            }
        }
    }

    private fun bindTags() {
        // tags is null when there is no book; count then falls to 0 and both tag views are hidden.
        val tags = book?.getAllTags(true)
        val count = tags?.size ?: 0
        // Only the first two tags are used, so with three tags the third is dropped.
        val label1 = tags?.getOrNull(0)?.let { name -> StyledBookLabel(7, text = name) }
        val label2 = tags?.getOrNull(1)?.let { name -> StyledBookLabel(7, text = name) }

        when {
            count >= 2 -> {
                val tag1 = getChildView(R.id.bookTag1) as BookLabelView
                tag1.visibility = View.VISIBLE
                val tag2 = getChildView(R.id.bookTag2) as BookLabelView
                tag2.visibility = View.VISIBLE
                tag1.bindTag("store", label1, false)
                tag2.bindTag("store", label2, false)
            }
            count == 1 -> {
                val tag1 = getChildView(R.id.bookTag1) as BookLabelView
                tag1.visibility = View.VISIBLE
                val tag2 = getChildView(R.id.bookTag2) as BookLabelView
                tag2.visibility = View.GONE
                tag1.bindTag("store", label1, false)
            }
            else -> {
                val tag1 = getChildView(R.id.bookTag1) as BookLabelView
                tag1.visibility = View.GONE
                val tag2 = getChildView(R.id.bookTag2) as BookLabelView
                tag2.visibility = View.GONE
            }
        }
    }

    private fun bindLikeButton() {
        val likeBtn = getChildView(R.id.bookLike) as AppCompatImageView
        // A shelfed book gets the filled icon and no listener on the button, so the add-to-shelf
        // path only runs for an unshelfed book.
        if (book?.shelfed == true) {
            likeBtn.setOnClickListener(null)
            likeBtn.setImageResource(R.drawable.search_like)
        } else {
            likeBtn.setOnClickListener(this)
            likeBtn.setImageResource(R.drawable.search_unlike)
        }
    }

    override fun onClick(v: View?) {
        // The like button and the row share this listener; any id other than bookLike, including
        // the row itself, opens the reader.
        when (v?.id) {
            R.id.bookLike -> {
                book?.let {
                    trackClick(it, "shelf")
                    BookShelfManager.addShelf(it)
                }
            }
            else -> {
                book?.let {
                    trackClick(it, "click")
                    StoreReadHelper.toRead(it, context)
                }
            }
        }
    }

    private fun trackClick(book: Book, action: String) {
        // koc is sent as 1 or 0, and type is derived from style, not from style2.
        EventReporter.reportPath(
            "path_search_result_page_click",
            mapOf(
                "source" to source,
                "content" to content,
                "type" to SearchHistoryStore.getSearchType(style),
                "koc" to if (book.isKocResult) 1 else 0,
                "book" to book.bookId,
                "action" to action,
                "style" to style2
            )
        )
    }

    fun getChildView(id: Int): View? {
        // A missing id stores null, so it is searched again on the next call rather than
        // remembered as absent.
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![id]

        if (view == null) {
            view = findViewById(id)
            viewCache!![id] = view
        }
        return view
    }
}
