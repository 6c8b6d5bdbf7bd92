/*
 * Lays out one page of ranked books in two columns, the first four on the left and the rest on the
 * right, with each row inflated from a shared item layout. setData splits the list and records the
 * page index, and bindColumns then fills both containers through addBookItems. Rank numbers are
 * shifted by the page index times eight. Tapping a row records a click for its book and opens that
 * book's detail screen.
 */
package com.daltedex.literaturemodule.book.store.v2.view.rankexp

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.NtuRoute
import com.cloud.noveltracer.ReadingRecorder
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.BookTextUtils
import com.daltedex.literaturemodule.book.detail.BookDetailEntrance
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.view.BookCoverView
import java.util.HashMap

class BookStoreRankItemViewExp1 : BookStoreRankExpBaseView {

    /**
     * Set by setData: leftBooks holds the first four books and rightBooks holds the rest.
     */
    private var leftBooks: List<Book> = emptyList()
    private var rightBooks: List<Book> = emptyList()
    private var viewCache: HashMap<Int, View?>? = null
    private var pageIndex = 0;

    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs) {
        inflate(context, R.layout.lauout_store_rank_item_exp1, this)
    }

    /**
     * Appends rows to both containers and does not remove rows that are already there.
     */
    private fun bindColumns() {
        val leftContainer = findCachedView(R.id.ll_container_left) as LinearLayout
        addBookItems(leftContainer, leftBooks, true)

        val rightContainer = findCachedView(R.id.ll_container_right) as LinearLayout
        addBookItems(rightContainer, rightBooks, false)
    }

    /**
     * Builds one row per book in list order; the left flag only changes where the numbering
     * starts.
     */
    override fun addBookItems(container: ViewGroup, list: List<Book>, left: Boolean) {
        for ((index, book) in list.withIndex()) {
            val view = LayoutInflater.from(getContext())
                    .inflate(R.layout.frag_store_item_type4_hot_item_new, container, false)
            val tvLabel1 = view.findViewById<TextView>(R.id.tv_right_label1)
            val tvLabel2 = view.findViewById<TextView>(R.id.tv_right_label2)
            val num = view.findViewById<TextView>(R.id.num)
            val score = view.findViewById<TextView>(R.id.tv_score_book)
            val coverView = view.findViewById<BookCoverView>(R.id.bookCoverView)
            val name = view.findViewById<TextView>(R.id.name)
            view.setOnClickListener(BookClickListener(book))
            // The right column continues the numbering after the four books on the left
            if (left) {
                num.setNumText(index + 1);
            }
            else {
                // Example: the first book on the right shows 5 on page 0 and 13 on page 1.
                num.setNumText(5 + index);
            }
            coverView.loadCover(book.bookCoverImage)
            name.setText(book.bookTitle)
            score.setText(book.displayMessage)
            // isExclusive controls label1 through BookTextUtils; label2 uses INVISIBLE instead of
            // GONE, so it keeps its space in the row.
            BookTextUtils.setVisibilityByState(tvLabel1, book.isExclusive)
            if (book.singleIcon == 1) {
                tvLabel2.visibility = View.VISIBLE
            } else {
                tvLabel2.visibility = View.INVISIBLE
            }
            container.addView(view)
        }
    }

    override fun setData(books: List<Book>, isShowLabel: Boolean, pageIndex: Int) {
        mDatas = books
        this.pageIndex = pageIndex
        // Example: 8 books split 4 left and 4 right; 3 books all go to the left column.
        if (books.size > 4) {
            leftBooks = books.subList(0, 4)
            // subList returns a view backed by the caller's list, not a copy.
            rightBooks = books.subList(4, books.size)
        } else {
            leftBooks = books
        }
        bindColumns()
    }

    /**
     * Adds pageIndex times eight to the one-based number. Numbers below 4, which are ranks 1 to 3,
     * get a distinct text color. Other rows keep the layout's default color because each row is
     * freshly inflated.
     */
    fun TextView.setNumText(number : Int) {
        var number = number
        number += pageIndex * 8
        this.text = number.toString()
        if (number < 4) {
            this.setTextColor(Color.parseColor("#BD8516"))
        }
    }

    /**
     * Returns the cached view for an id and calls findViewById on a miss; an id that resolves to
     * null is looked up again on the next call.
     */
    private fun findCachedView(resId: Int) : View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![resId]
        if (view == null) {
            view = findViewById(resId)
            viewCache!![resId] = view
        }
        return view
    }

    /**
     * Sets the book's tracking route to the detail value before recording the click, so the
     * recorded action and the opened detail screen both get that route; a null title is sent as an
     * empty string.
     */
    private class BookClickListener(val book: Book) : View.OnClickListener {
        override fun onClick(v: View) {
            book.ntuModel.route = NtuRoute.DETAIL.value
            ReadingRecorder.recordReadAction(NtuAction.CLICK, book.bookId, book.ntuModel)
            ActivityLauncher.startBookDetail(v.context, BookDetailEntrance(book.bookId, book.bookTitle
                    ?: "", book.ntuModel))
        }
    }
}
