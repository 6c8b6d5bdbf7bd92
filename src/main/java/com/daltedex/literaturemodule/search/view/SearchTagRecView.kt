/*
 * Shows a keyword section in search results with a title, up to four book slots and a "more" link.
 * `bindTag` stores the query, keyword, category and books, then fills each slot through
 * `bindBookSlot`. Clicks on the link and on the slots all go to `onClick`, which reads the stored
 * fields. A tap on a slot opens that book, and a tap on the link opens the category page for the
 * keyword. Both taps report a click event through `trackClick`.
 */
package com.daltedex.literaturemodule.search.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.ReadingRecorder
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.view.textview.ManropeMediumTextView
import com.daltedex.library.view.textview.ManropeSemiBoldTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.store.StoreReadHelper
import com.daltedex.literaturemodule.book.store.v2.data.BookCityEntity
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.search.SearchHistoryStore
import com.daltedex.literaturemodule.view.BookCoverView

class SearchTagRecView : ConstraintLayout, View.OnClickListener {

    /**
     * The most recent `bindTag` sets these fields, and `onClick` and `trackClick` read them.
     */
    private var books: List<Book>? = null;
    private var query: String = "";
    private var keyword: String = "";
    private var category: String? = null

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.view_search_tag_rec, this)
        query = ""
        keyword = ""
    }

    /**
     * The "more" link does nothing when the keyword is blank. Each slot id maps to its index in
     * `books`.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvTagMore -> {
                if (keyword.isBlank()) return
                trackClick(0L, "more")
                ActivityLauncher.startBookCategory(context, arrayListOf(keyword), "search_landing", true)
            }
            R.id.llTagBook0 -> openBook(0)
            R.id.llTagBook1 -> openBook(1)
            R.id.llTagBook2 -> openBook(2)
            R.id.llTagBook3 -> openBook(3)
        }
    }

    fun bindTag(queryText: String, keywordText: String, categoryType: String?, entity: BookCityEntity) {
        query = queryText
        keyword = keywordText
        category = categoryType
        books = entity.books
        findViewById<ManropeMediumTextView>(R.id.tvTagTitle).text = keywordText;
        // The "more" link appears only when the list has four or more books. A list of three books
        // hides it.
        if ((books?.size ?: 0) < 4) {
            findViewById<ManropeSemiBoldTextView>(R.id.tvTagMore).visibility = GONE
        } else {
            findViewById<ManropeSemiBoldTextView>(R.id.tvTagMore).visibility = VISIBLE
        }
        findViewById<ManropeSemiBoldTextView>(R.id.tvTagMore).setOnClickListener(this)

        // There are always four slots. A missing book at an index leaves its slot invisible.
        bindBookSlot(books?.getOrNull(0), findViewById(R.id.llTagBook0), findViewById(R.id.tagBookCover0), findViewById(R.id.tagBookTitle0), findViewById(R.id.tagBookRating0))
        bindBookSlot(books?.getOrNull(1), findViewById(R.id.llTagBook1), findViewById(R.id.tagBookCover1), findViewById(R.id.tagBookTitle1), findViewById(R.id.tagBookRating1))
        bindBookSlot(books?.getOrNull(2), findViewById(R.id.llTagBook2), findViewById(R.id.tagBookCover2), findViewById(R.id.tagBookTitle2), findViewById(R.id.tagBookRating2))
        bindBookSlot(books?.getOrNull(3), findViewById(R.id.llTagBook3), findViewById(R.id.tagBookCover3), findViewById(R.id.tagBookTitle3), findViewById(R.id.tagBookRating3))
    }

    /**
     * An empty slot turns INVISIBLE rather than GONE, so it keeps its space in the layout. Its
     * listener is cleared so that a tap cannot open a book from an earlier bind.
     */
    private fun bindBookSlot(book: Book?, container: View, cover: BookCoverView, title: TextView, rating: TextView) {
        if (book == null) {
            container.visibility = INVISIBLE
            container.setOnClickListener(null)
            return
        }
        container.visibility = VISIBLE
        container.setOnClickListener(this)
        cover.loadHalfCornerCover(book.bookCoverImage)
        title.text = book.bookTitle
        // A rating that is null or cannot be parsed shows as "8.5". A rating of "9" shows as
        // "9.0".
        rating.text = (book.rating?.toFloatOrNull() ?: 8.5f).toString()
        // This uses the same `showLongRecommend` flag as the recommendation card, so a Book that
        // has already been marked there records no second SHOW here, and the reverse is also true.
        if (book.showLongRecommend == null) {
            ReadingRecorder.recordReadAction(NtuAction.SHOW, book.bookId, book.ntuModel)
            book.showLongRecommend = true
        }
    }

    /**
     * An index beyond the list returns without reporting anything or opening a book.
     */
    private fun openBook(index: Int) {
        val book = books?.getOrNull(index) ?: return
        trackClick(book.bookId, "click")
        StoreReadHelper.toRead(book, context)
    }

    /**
     * The "more" action passes a book id of 0 because no single book is involved.
     */
    private fun trackClick(bookId: Long, action: String) {
        EventReporter.reportPath(
            "path_search_result_page_click",
            mapOf(
                "source" to query,
                "content" to keyword,
                "type" to SearchHistoryStore.typeOf(category),
                "koc" to 0,
                "book" to bookId,
                "action" to action,
                "style" to 1
            )
        )
    }
}
