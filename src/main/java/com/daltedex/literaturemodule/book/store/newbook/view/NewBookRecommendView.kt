/*
 * Shows one lead book in book_view and four more in fixed slots, all from the list passed to bind.
 * bind stores the position, listener and books, then bindBookList fills the views. The four-slot
 * section is filled only when at least five books exist. Clicks on a slot row or its score label
 * map to indices 1 to 4 of the stored list and open that book's detail. The change button sends
 * the stored position to the listener. getRecorderHelper pairs the current books with the lead
 * view and the slot section for exposure recording.
 */
package com.daltedex.literaturemodule.book.store.newbook.view

import android.content.Context
import android.graphics.Color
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
import com.daltedex.literaturemodule.book.detail.BookDetailEntrance
import com.daltedex.literaturemodule.book.store.v2.data.BookCityEntity
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.global.BookNavigator
import com.daltedex.literaturemodule.record.ListExposureRecorder as BookRecorderHelper
import com.daltedex.literaturemodule.record.RecordInfo as RecordedView
import com.daltedex.literaturemodule.record.ExposureRecorder as RecorderHelper
import com.daltedex.literaturemodule.record.RecorderProvider as Recordable
import com.daltedex.literaturemodule.view.BookCoverView
import com.daltedex.literaturemodule.view.MediumBoldTextView
import kotlinx.android.synthetic.main.layout_recommend_new_book.view.*

class NewBookRecommendView @JvmOverloads constructor(
    context: Context, attr: AttributeSet? = null
) : ConstraintLayout(context, attr), View.OnClickListener, Recordable {

    // The list last given to bind. Index 0 feeds book_view and indices 1 to 4 feed the slots.
    private var books: List<Book> = emptyList()
    // Set by bind and sent back through onChange. It stays −1 until bind runs.
    private var position: Int = -1
    private var listener: OnChangeListener? = null

    // The order must follow slot numbers, because array index i − 1 shows books[i]. The lazy
    // lookup resolves the views only on first use, after inflation.
    private val bookImageArray: Array<BookCoverView> by lazy {
        arrayOf<BookCoverView>(
                bv_book_cover1,
                bv_book_cover2,
                bv_book_cover3,
                bv_book_cover4
        )
    }

    private val bookNameArray: Array<TextView> by lazy {
        arrayOf<TextView>(
                tv_book_name1,
                tv_book_name2,
                tv_book_name3,
                tv_book_name4
        )
    }

    private val bookScoreArray: Array<MediumBoldTextView> by lazy {
        arrayOf<MediumBoldTextView>(
                tv_popularity1,
                tv_popularity2,
                tv_popularity3,
                tv_popularity4
        )
    }

    private val bookRightTabArray: Array<TextView> by lazy {
        arrayOf<TextView>(
                tv_right_label1,
                tv_right_label2,
                tv_right_label3,
                tv_right_label4
        )
    }

    init {
        // Inflation must come before the synthetic view references below, which would otherwise be
        // null.
        LayoutInflater.from(context).inflate(R.layout.layout_recommend_new_book, this)
        ll_item1.setOnClickListener(this)
        ll_item2.setOnClickListener(this)
        ll_item3.setOnClickListener(this)
        ll_item4.setOnClickListener(this)
        // Score labels get the same listener, so tapping one opens the same book as its row.
        bookScoreArray.forEach {
            it.setOnClickListener(this)
        }
        // The callback receives the position from the most recent bind, not one taken at click
        // time.
        change.setOnClickListener {
            EventTracker.record("path_book_city", "edit_recommend_change_click","1")
            listener?.onChange(position)
        }
    }

    override fun onClick(v: View?) {
        // Slot ids map to 1 to 4, which are also indices into books because index 0 belongs to
        // book_view. An unknown id falls back to slot 1.
        val postion = when (v?.id) {
            R.id.ll_item1, R.id.tv_popularity1 -> {
                1
            }
            R.id.ll_item2, R.id.tv_popularity2 -> {
                2
            }
            R.id.ll_item3, R.id.tv_popularity3 -> {
                3
            }
            R.id.ll_item4, R.id.tv_popularity4 -> {
                4
            }
            else -> {
                1
            }
        }
        val book = books[postion]

        book.ntuModel.route = NtuRoute.DETAIL.value
        NtuActionTracer.track(NtuAction.CLICK, book.bookId, book.ntuModel)

        BookNavigator.toBookDetail(context, BookDetailEntrance(book.bookId, book.bookTitle ?: "", book.ntuModel))
    }

    private fun bindBookList(books: List<Book>, type: Int) {
        if (books.isEmpty()) {
            return
        }
        // The first book always goes to book_view. The flag passed is true only when type is 104.
        books[0].let {
            book_view.bindBook(it, type == 104)
        }
        // result is not used
        books.size.coerceAtMost(5)
        // Example: with 3 books, only book_view is filled and both slot sections are hidden. With
        // 7 books, books[1] to books[4] fill the slots and the rest are ignored.
        if (books.size < 5) {
            constraintLayoutFirst.visibility = View.GONE
            layout_score_first.visibility = View.GONE
            return
        }
        constraintLayoutFirst.visibility = View.VISIBLE
        layout_score_first.visibility = View.VISIBLE
        for (i in 1..4) {
            val book = books[i]
            bookImageArray[i - 1].loadCover(book.bookCoverImage)
            bookNameArray[i - 1].text = book.bookTitle
            bookScoreArray[i - 1].text =
                    String.format(StringResources.getString(R.string.book_score), book.rating)
            // The label uses INVISIBLE here, so it keeps its space when hidden, unlike GONE in the
            // promotion view.
            if (1 == book.isExclusive) {
                bookRightTabArray[i - 1].visibility = View.VISIBLE
            } else {
                bookRightTabArray[i - 1].visibility = View.INVISIBLE
            }
        }
    }

    // A null title keeps the previous text. A null books list keeps the previous books and slot
    // contents.
    fun bind(bean: BookCityEntity, position: Int, type: Int, listener: OnChangeListener?) {
        this.position = position
        this.listener = listener
        // The title colour is reset on every bind.
        tv_item_title.setTextColor(Color.parseColor("#313131"))
        bean.title?.let {
            tv_item_title.text = it
        }
        bean.books?.let {
            this.books = it
            bindBookList(it, type)
        }
        bean.id
    }

    override fun getRecorderHelper(): RecorderHelper {
        val recordableList = mutableListOf<RecordedView>()
        // The lead view is recorded with index 0 and VISIBLE, and the slot section with index 1
        // and INVISIBLE. Both are passed with the current books list.
        val comingBook = book_view.let { RecordedView(it, 0, View.VISIBLE) }
        val hotBook = constraintLayoutFirst.let { RecordedView(it, 1, View.INVISIBLE) }

        recordableList.add(comingBook)
        recordableList.add(hotBook)
        return BookRecorderHelper(books, recordableList)
    }

    // The view's owner implements this interface to receive the bound position when the change
    // button is tapped.
    interface OnChangeListener {
        fun onChange(position: Int)
    }

    companion object

}
