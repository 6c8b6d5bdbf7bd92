/*
 * Shows up to four ranked books in one column, using the same row layout and tap handling as
 * BookStoreRankItemViewExp1. setData keeps the first four books in mDatas, records the page index
 * and appends one row per book to ll_container. Rank numbers continue from earlier pages at four
 * books per page.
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

class BookStoreRankItemViewExp2 : BookStoreRankExpBaseView {

    private var viewCache: HashMap<Int, View?>? = null
    private var pageIndex = 0;

    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs) {
        inflate(context, R.layout.lauout_store_rank_item_exp2, this)
    }

    /**
     * Ignores the left flag; each row's number depends only on its position and the page index.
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
            num.setNumText(index + 1);
            coverView.loadCover(book.bookCoverImage)
            name.setText(book.bookTitle)
            score.setText(book.displayMessage)
            BookTextUtils.setVisibilityByState(tvLabel1, book.isExclusive)
            if (book.singleIcon == 1) {
                tvLabel2.visibility = View.VISIBLE
            } else {
                tvLabel2.visibility = View.INVISIBLE
            }
            container.addView(view)
        }
    }

    /**
     * Drops every book after the fourth; for example, 6 books show only the first 4.
     */
    override fun setData(books: List<Book>, isShowLabel: Boolean, pageIndex: Int) {
        this.pageIndex = pageIndex
        if (books.size > 4) {
            mDatas = books.subList(0, 4)
        } else {
            mDatas = books
        }
        val container = findCachedView(R.id.ll_container) as LinearLayout
        // Appends rows to the container and does not remove rows that are already there.
        addBookItems(container, mDatas, false)
    }

    /**
     * Example: the third book on page 2 shows 3 + 8 = 11. Only the first three books of page 0
     * fall below 4 and get the highlight color.
     */
    fun TextView.setNumText(number : Int) {
        var number = number
        number += pageIndex * 4
        this.text = number.toString()
        if (number < 4) {
            this.setTextColor(Color.parseColor("#BD8516"))
        }
    }

    /**
     * Returns the cached view for an id and calls findViewById on a miss; an id that resolves to
     * null is looked up again on the next call.
     */
    private fun findCachedView(resId: Int): View? {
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
     * Sets the detail route on the book's tracking model before recording the click and opening
     * the detail screen; a null title is sent as an empty string.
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
