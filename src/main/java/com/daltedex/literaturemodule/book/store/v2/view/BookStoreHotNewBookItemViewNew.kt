/*
 * Lays out up to eight ranked books as two columns of rows, and each row opens the book's detail
 * screen when tapped. bindRanking caps the list and splits it by position into leftBooks and
 * rightBooks. fillColumns then builds the rows, either at once through showNow or on the first
 * setShowData(true). Both entry points share dataShown, so once it is true setShowData adds
 * nothing, and a rebind with showNow false keeps the old rows on screen until a later bind passes
 * showNow true.
 */
package com.daltedex.literaturemodule.book.store.v2.view

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.NtuRoute
import com.cloud.noveltracer.ReadingRecorder
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.BookTextUtils
import com.daltedex.literaturemodule.book.detail.BookDetailEntrance
import com.daltedex.literaturemodule.book.store.v2.data.Ranking
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.view.BookCoverView

class BookStoreHotNewBookItemViewNew : LinearLayout {
    /**
     * Holds the capped list from the last bindRanking call with non-null books; a null books list
     * leaves it and both columns unchanged.
     */
    private lateinit var mDatas: List<Book>

    /**
     * Set by either entry point and never cleared, so the deferred fill in setShowData runs at
     * most once per view.
     */
    private var dataShown = false

    private lateinit var rightColumn: LinearLayout
    private lateinit var leftColumn: LinearLayout
    /**
     * Even list positions go here and odd ones to rightBooks; entries are replaced on each
     * bindRanking call.
     */
    private val leftBooks = mutableListOf<Book>()

    /**
     * Receives the odd positions of mDatas, so with eight books it holds positions 1, 3, 5 and 7.
     */
    private val rightBooks = mutableListOf<Book>()

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs) {
        val view = LayoutInflater.from(context).inflate(R.layout.frag_store_item_type4_hot_frag_new, this)
        leftColumn = view.findViewById(R.id.list_left)
        rightColumn = view.findViewById(R.id.list_right)
    }

    /**
     * Builds the rows only on the first call with true; a call with false does nothing.
     */
    fun setShowData(isShow: Boolean) {
        if (isShow && !dataShown) {
            dataShown = true
            fillColumns()
        }
    }

    /**
     * exchg lowers the cap from eight books to six; ntu is accepted but not read here.
     */
    fun bindRanking(bean: Ranking, showNow: Boolean = false, exchg: Boolean = false,ntu: String?=null) {
        bean.books?.let {
            mDatas = if (exchg) {
                if (it.size > 6) {
                    it.subList(0, 6)
                } else {
                    it
                }
            } else {
                if (it.size > 8) {
                    it.subList(0, 8)
                } else {
                    it
                }
            }
            //排版顺序做调整
            leftBooks.clear()
            rightBooks.clear()
            // With eight books, left gets positions 0, 2, 4, 6 and right gets 1, 3, 5, 7, so the
            // ranking reads across the two columns row by row.
            for ((i, book) in mDatas.withIndex()) {
                if (i % 2 == 0) {
                    leftBooks.add(mDatas[i])
                } else {
                    rightBooks.add(mDatas[i])
                }
            }
        }

        if (showNow) {
            dataShown = true
            fillColumns()
        }
    }

    /**
     * Both columns are emptied first so a second fill replaces the rows instead of adding to them.
     */
    private fun fillColumns() {
        leftColumn.removeAllViews()
        rightColumn.removeAllViews()
        fillColumn(leftColumn, leftBooks, true)
        fillColumn(rightColumn, rightBooks, false)
    }

    /**
     * Each row is inflated fresh, so a text color set for one row never carries over to another
     * and the uncolored branches need no reset.
     */
    private fun fillColumn(layout: LinearLayout, list: List<Book>, isLeft: Boolean) {
        for ((i, book) in list.withIndex()) {
            val childView = LayoutInflater.from((context)).inflate(R.layout.frag_store_item_type4_hot_new_book, layout, false)
            val tvRightLabel1 = childView.findViewById<TextView>(R.id.tv_right_label1)
            val tvRightLabel2 = childView.findViewById<TextView>(R.id.tv_right_label2)
            val tvNum = childView.findViewById<TextView>(R.id.num)
            val tvScoreBook2 = childView.findViewById<TextView>(R.id.tv_book_rating)
            val tvScoreBook = childView.findViewById<TextView>(R.id.tv_score_book)
            val bookCoverView = childView.findViewById<BookCoverView>(R.id.bookCoverView)
            val name = childView.findViewById<TextView>(R.id.name)
            childView.setOnClickListener(object : OnClickListener {
                override fun onClick(v: View?) {
                    // The book's own ntuModel gets the detail route before it is recorded and
                    // passed on, so the click record and the detail screen both carry that route,
                    // and the model keeps it afterwards.
                    book.ntuModel.apply {
                        route = NtuRoute.DETAIL.value
                    }
                    ReadingRecorder.recordReadAction(NtuAction.CLICK, book.bookId, book.ntuModel)
                    ActivityLauncher.startBookDetail(v!!.context, BookDetailEntrance(book.bookId, book.bookTitle?:"", book.ntuModel))
                }

            })
            // The row number is rebuilt from the column index: left index i is list position 2i,
            // shown as 2i+1, and right index i is position 2i+1, shown as 2i+2. Left indexes 0 and
            // 1 show 1 and 3, and right index 0 shows 2, so only ranks 1 to 3 get the highlight
            // color.
            if (isLeft) {
                when (i) {
                    0 -> {
                        tvNum.setTextColor(Color.parseColor("#BD8516"))
                        tvNum.text = (i * 2 + 1).toString()
                    }
                    1 -> {
                        tvNum.setTextColor(Color.parseColor("#BD8516"))
                        tvNum.text = (i * 2 + 1).toString()
                    }
                    else -> {
                        tvNum.text = (i * 2 + 1).toString()
                    }
                }
            } else {
                when (i) {
                    0 -> {
                        tvNum.setTextColor(Color.parseColor("#BD8516"))
                        tvNum.text = (i * 2 + 2).toString()
                    }
                    else -> {
                        tvNum.text = (i * 2 + 2).toString()
                    }
                }
            }
            bookCoverView.loadCover(book.bookCoverImage)
            name.text = book.bookTitle
            tvScoreBook.text = book.displayMessage
            val tag = book.displayMessage2
            if (tag.isNullOrEmpty()) {
                tvScoreBook2.visibility = View.GONE
            } else {
                tvScoreBook2.visibility = View.VISIBLE
                tvScoreBook2.text = book.displayMessage2
            }
            BookTextUtils.setVisibilityByState(tvRightLabel1, book.isExclusive)
            // INVISIBLE rather than GONE keeps the label's space, so rows with and without the
            // icon line up the same.
            if (book.singleIcon == 1) {
                tvRightLabel2.visibility = View.VISIBLE
            } else {
                tvRightLabel2.visibility = View.INVISIBLE
            }
            // Joins the category name and the first non-blank tag name with "·". For example,
            // "Fantasy" and "Magic" give "Fantasy·Magic", a missing category gives just "Magic",
            // and a blank or absent first tag leaves the category alone.
            val sb = StringBuilder()
            if (!TextUtils.isEmpty(book.bookBClassificationName)) {
                sb.append(book.bookBClassificationName)
            }
            book.bookTags?.getOrNull(0)?.let {
                it.name?.takeIf { name -> name.isNotBlank() }?.let { subClass ->
                    if (sb.toString().isNotEmpty()) {
                        sb.append("·")
                    }
                    sb.append(subClass)
                }
            }
            // This joined label is the text the row finally shows in tvScoreBook.
            tvScoreBook.text = sb.toString()
            layout.addView(childView)
        }
    }
}
