/*
 * Shows a book-store section of up to eight recommended books in two rows of four. Each slot gets
 * a cover, title, rating and exclusive label, and tapping a slot opens that book's detail. bind
 * stores the holder, entity, position and kind, then passes at most eight books to bindBooks,
 * which decides how many rows appear. onClick and the "all" link handler read those stored fields
 * later, so taps only act after bind has run. getRecorderHelper pairs the stored book list with
 * the two row containers for exposure recording.
 */
package com.daltedex.literaturemodule.book.store.v2.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import com.chad.library.adapter.base.BaseViewHolder
import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.NtuRoute
import com.cloud.noveltracer.ReadingRecorder
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.ResUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.detail.BookDetailEntrance
import com.daltedex.literaturemodule.book.store.v2.data.StoreSecondaryEntity
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.record.ExposureRecorder
import com.daltedex.literaturemodule.record.ListExposureRecorder
import com.daltedex.literaturemodule.record.RecordInfo
import com.daltedex.literaturemodule.record.RecorderProvider
import com.daltedex.literaturemodule.view.BookCoverView
import com.daltedex.literaturemodule.view.MediumBoldTextView

class BookStoreRecommendEightView @JvmOverloads constructor(context: Context, attrs: AttributeSet?) :
        ConstraintLayout(context, attrs), View.OnClickListener ,RecorderProvider{

    private var secondaryEntity: StoreSecondaryEntity? = null
    /**
     * Passed unchanged to ActivityLauncher.noOpStart when the "all" link is tapped.
     */
    private var position: Int = 0
    /**
     * Only "finished" and "new_book" map to a rank name in the "all" handler; any other value
     * gives an empty name.
     */
    private var kind: String? = null
    private var viewHolder: BaseViewHolder? = null
    /**
     * Holds the entity's full list, not the first eight, so onClick and the exposure recorder see
     * every book. Starts empty, so taps before bind open nothing.
     */
    private var books: List<Book> = listOf()

    /**
     * Index i in each of these lazy arrays is slot i + 1 and lines up with data[i] in bindBooks.
     * The first read must come after the inflate in init, which the listener loop at the end of
     * init does.
     */
    private val bookImageArray: Array<BookCoverView> by lazy {
        arrayOf(
                findViewById(R.id.bv_book_cover1),
                findViewById(R.id.bv_book_cover2),
                findViewById(R.id.bv_book_cover3),
                findViewById(R.id.bv_book_cover4),
                findViewById(R.id.bv_book_cover5),
                findViewById(R.id.bv_book_cover6),
                findViewById(R.id.bv_book_cover7),
                findViewById(R.id.bv_book_cover8)
        )
    }
    /**
     * Title text for each slot, same index order as the covers.
     */
    private val bookNameArray: Array<TextView> by lazy {
        arrayOf(
                findViewById(R.id.tv_book_name1),
                findViewById(R.id.tv_book_name2),
                findViewById(R.id.tv_book_name3),
                findViewById(R.id.tv_book_name4),
                findViewById(R.id.tv_book_name5),
                findViewById(R.id.tv_book_name6),
                findViewById(R.id.tv_book_name7),
                findViewById(R.id.tv_book_name8)
        )
    }
    /**
     * Rating text for each slot; these are also click targets that open the same book as their
     * item group.
     */
    private val bookScoreArray: Array<MediumBoldTextView> by lazy {
        arrayOf(
                findViewById(R.id.tv_popularity1),
                findViewById(R.id.tv_popularity2),
                findViewById(R.id.tv_popularity3),
                findViewById(R.id.tv_popularity4),
                findViewById(R.id.tv_popularity5),
                findViewById(R.id.tv_popularity6),
                findViewById(R.id.tv_popularity7),
                findViewById(R.id.tv_popularity8)
        )
    }
    /**
     * Exclusive label for each slot, shown or hidden per book in bindBooks.
     */
    private val bookRightTabArray: Array<TextView> by lazy {
        arrayOf(
                findViewById(R.id.tv_right_label1),
                findViewById(R.id.tv_right_label2),
                findViewById(R.id.tv_right_label3),
                findViewById(R.id.tv_right_label4),
                findViewById(R.id.tv_right_label5),
                findViewById(R.id.tv_right_label6),
                findViewById(R.id.tv_right_label7),
                findViewById(R.id.tv_right_label8)
        )
    }

    init {
        // Inflating with this view as parent attaches the layout's children here, which every
        // later findViewById relies on.
        LayoutInflater.from(context).inflate(R.layout.layout_recommend_store_new_eight, this)

        // All eight item groups share one listener, and onClick tells them apart by view id.
        findViewById<Group>(R.id.ll_item1).setOnClickListener(this)
        findViewById<Group>(R.id.ll_item2).setOnClickListener(this)
        findViewById<Group>(R.id.ll_item3).setOnClickListener(this)
        findViewById<Group>(R.id.ll_item4).setOnClickListener(this)
        findViewById<Group>(R.id.ll_item5).setOnClickListener(this)
        findViewById<Group>(R.id.ll_item6).setOnClickListener(this)
        findViewById<Group>(R.id.ll_item7).setOnClickListener(this)
        findViewById<Group>(R.id.ll_item8).setOnClickListener(this)

        findViewById<TextView>(R.id.all).setOnClickListener { view ->
            val rankName = when (kind) {
                "finished" -> "完本榜"
                "new_book" -> "新书榜"
                else -> ""
            }
            // The reported type is the adapter position plus one, so it is 1 when no holder has
            // been bound yet.
            EventReporter.reportPath("endpage_right_more_click", mutableMapOf<String, Any>("click" to 1,
                    "type" to ((viewHolder?.adapterPosition ?: 0) + 1)))
            // Navigation happens only after bind has stored an entity; the report above is sent
            // either way.
            secondaryEntity?.let { entity ->
                ActivityLauncher.noOpStart(view.context, position, rankName, entity.labelId, entity.labelType)
            }
        }

        bookScoreArray.forEach { tvScore -> tvScore.setOnClickListener(this) }
    }

    /**
     * Builds a new recorder on each call. The first row covers items 1 to 4 and the second covers
     * items 5 to 8, while the whole stored list goes with them.
     */
    override fun getRecorderHelper(): ExposureRecorder {
        val mDataSet: ArrayList<RecordInfo> = arrayListOf()
        val constraintLayout: ConstraintLayout = findViewById(R.id.constraintLayoutFirst)
        val first = RecordInfo(constraintLayout, 1, 4)
        val constraintLayout2: ConstraintLayout = findViewById(R.id.constraintLayoutSecond)
        val second = RecordInfo(constraintLayout2, 5, 8)
        mDataSet.add(first)
        mDataSet.add(second)
        return ListExposureRecorder(books, mDataSet)
    }
    /**
     * Slot n maps to books[n - 1] only when the list has more than n - 1 books; otherwise itemBook
     * stays null and the tap does nothing. For example, tapping tv_popularity6 with 5 books fails
     * the size > 5 check.
     */
    override fun onClick(view: View?) {
        var itemBook: Book? = null
        when (view?.id) {
            R.id.ll_item1, R.id.tv_popularity1 -> {
                itemBook = if (books.size > 0) {
                    books[0]
                } else null
            }
            R.id.ll_item2, R.id.tv_popularity2 -> {
                itemBook = if (books.size > 1) {
                    books[1]
                } else null
            }
            R.id.ll_item3, R.id.tv_popularity3 -> {
                itemBook = if (books.size > 2) {
                    books[2]
                } else null
            }
            R.id.ll_item4, R.id.tv_popularity4 -> {
                itemBook = if (books.size > 3) {
                    books[3]
                } else null
            }
            R.id.ll_item5, R.id.tv_popularity5 -> {
                itemBook = if (books.size > 4) {
                    books[4]
                } else null
            }
            R.id.ll_item6, R.id.tv_popularity6 -> {
                itemBook = if (books.size > 5) {
                    books[5]
                } else null
            }
            R.id.ll_item7, R.id.tv_popularity7 -> {
                itemBook = if (books.size > 6) {
                    books[6]
                } else null
            }
            R.id.ll_item8, R.id.tv_popularity8 -> {
                itemBook = if (books.size > 7) {
                    books[7]
                } else null
            }
            else -> {
                // Any other id falls back to the first book when one exists.
                itemBook = if (books.size > 0) {
                    books[0]
                } else null
            }
        }
        if (null != itemBook) {
            // The route is set to the detail value on the model before it is used both for the
            // click record and for the detail screen.
            val model = itemBook.ntuModel.apply {
                route = NtuRoute.DETAIL.value
            }
            ReadingRecorder.recordReadAction(NtuAction.CLICK, itemBook.bookId, model)
            // A null title is passed as an empty string.
            ActivityLauncher.startBookDetail(context, BookDetailEntrance(itemBook.bookId, itemBook.bookTitle
                    ?: "", model))
        }

    }

    /**
     * Picks how many slots to fill: fewer than 4 books hides both rows and binds none, 4 to 7
     * shows only the first row and binds 4, 8 or more binds all 8. For example, 6 books show the
     * first 4 and drop the other 2. An empty list hides both rows like any list under 4.
     */
    private fun bindBooks(data: List<Book>) {
        // Counts only what the caller passed, which bind has already cut to at most eight.
        val size = data.size
        var limit = 8
        when {
            size < 4 -> {
                limit = 0
                findViewById<ConstraintLayout>(R.id.constraintLayoutFirst).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.constraintLayoutSecond).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.layout_score_second).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.layout_score_first).visibility = View.GONE
            }

            data.size in 4..7 -> {
                limit = 4
                findViewById<ConstraintLayout>(R.id.constraintLayoutFirst).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.constraintLayoutSecond).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.layout_score_second).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.layout_score_first).visibility = View.VISIBLE
            }

            else -> {
                limit = 8
                findViewById<ConstraintLayout>(R.id.constraintLayoutFirst).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.constraintLayoutSecond).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.layout_score_second).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.layout_score_first).visibility = View.VISIBLE
            }
        }
        // Reading data[i] stays in range because limit never exceeds size: under 4 gives 0, 4 to 7
        // gives 4, and the else branch only runs for 8. Slots past limit keep whatever they held
        // before.
        for (i in 0 until limit) {
            val item = data[i]
            bookImageArray[i].loadCover(item.bookCoverImage)
            bookNameArray[i].text = item.bookTitle
            // The rating is formatted through the book_score string resource.
            bookScoreArray[i].text = String.format(ResUtils.getString2(R.string.book_score), item.rating)
            // Only an isExclusive value of exactly 1 shows the label. INVISIBLE still keeps the
            // label's space in the layout.
            if (1 == item.isExclusive) {
                bookRightTabArray[i].visibility = View.VISIBLE
            } else {
                bookRightTabArray[i].visibility = View.INVISIBLE
            }
        }
    }

    fun bind(
            helper: BaseViewHolder,
            bean: StoreSecondaryEntity,
            position: Int,
            kind: String,
            hideBottomSpace: Boolean
    ) {

        // Saved so the "all" handler can read the adapter position when it is tapped.
        viewHolder = helper
        helper.adapterPosition

        secondaryEntity = bean
        this@BookStoreRecommendEightView.position = position
        this.kind = kind
        // A null title leaves the header text from the previous bind unchanged.
        bean.title?.let {
            findViewById<TextView>(R.id.tv_item_title).text = it
        }
        // If books is null, both the stored list and the slots keep their previous values.
        bean.books?.let {
            books = it
            // The stored list is untrimmed, but display gets at most eight, which is what
            // bindBooks' limit logic expects.
            bindBooks(it.take(8))
        }
        bean.subtitle?.let {
            // The subtitle replaces the "all" link's text only when present.
            findViewById<TextView>(R.id.all).text = it
        }

        bean.id
        // Lets the caller drop the bottom spacer, for example on the last section in a list.
        if (hideBottomSpace) {
            findViewById<View>(R.id.view_bottom_space).visibility = View.GONE
        } else {
            findViewById<View>(R.id.view_bottom_space).visibility = View.VISIBLE
        }

    }
}
