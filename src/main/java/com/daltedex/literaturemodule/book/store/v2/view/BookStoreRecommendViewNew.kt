/*
 * Shows one store section as a featured book plus up to eight grid items in two rows of four, and
 * opens the book detail screen when one is tapped. bind stores the section, its list position, the
 * change callback, compact mode and channel, then passes the books to bindBooks, which puts list
 * index 0 in book_view and indices 1 to 8 into the grid slots. onClick and getRecorderHelper both
 * read the stored books list again, so they reflect the most recent bind. The change and all links
 * report the same click event with the stored channel.
 */
package com.daltedex.literaturemodule.book.store.v2.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.NtuRoute
import com.cloud.noveltracer.ReadingRecorder
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.view.textview.DDinProSemiBoldTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.detail.BookDetailEntrance
import com.daltedex.literaturemodule.book.store.v2.data.BookCityEntity
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.record.ExposureRecorder
import com.daltedex.literaturemodule.record.ListExposureRecorder
import com.daltedex.literaturemodule.record.RecordInfo
import com.daltedex.literaturemodule.record.RecorderProvider
import com.daltedex.literaturemodule.ticket.UnlockTicketDelegate
import com.daltedex.literaturemodule.view.BookCoverView
import com.daltedex.literaturemodule.webview.WebUrlParser

/**
 * Handles clicks on its own grid items and popularity labels, and supplies exposure tracking for
 * the books it shows.
 */
class BookStoreRecommendViewNew @JvmOverloads constructor(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs), View.OnClickListener ,RecorderProvider{

    /**
     * Slot i of this and the three arrays below shows the book at list index i + 1, because index
     * 0 goes to book_view.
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
    private val bookScoreArray: Array<DDinProSemiBoldTextView> by lazy {
        arrayOf(
            findViewById(R.id.tv_popularity1),
            findViewById(R.id.tv_popularity2),
            findViewById(R.id.tv_popularity3),
            findViewById(R.id.tv_popularity4),
            findViewById(R.id.tv_popularity5),
            findViewById(R.id.tv_popularity6),
            findViewById(R.id.tv_popularity7),
            findViewById(R.id.tv_popularity8))
    }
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

    /**
     * Holds -1 until bind runs, and is passed back unchanged through changeListener.
     */
    private var position = -1
    /**
     * Called by the change link with the stored position, beanId and the item cap, which is 5 in
     * compact mode and 9 otherwise.
     */
    private var changeListener: ((position: Int, beanId: Long, maxNum: Int) -> Unit)? = null

    private var beanId = 0L
    private var cityEntity: BookCityEntity?=null
    private var compactMode = false
    private var channel = 0
    /**
     * Shared by onClick and getRecorderHelper, so it must be replaced in bind before any tap or
     * exposure check.
     */
    private var books: List<Book> = emptyList()

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_recommend_store_new_v2, this)

        // Each item group and popularity label sends its own id to onClick, which maps it to a
        // list index.
        findViewById<Group>(R.id.ll_item1).setOnClickListener(this)
        findViewById<Group>(R.id.ll_item2).setOnClickListener(this)
        findViewById<Group>(R.id.ll_item3).setOnClickListener(this)
        findViewById<Group>(R.id.ll_item4).setOnClickListener(this)
        findViewById<Group>(R.id.ll_item5).setOnClickListener(this)
        findViewById<Group>(R.id.ll_item6).setOnClickListener(this)
        findViewById<Group>(R.id.ll_item7).setOnClickListener(this)
        findViewById<Group>(R.id.ll_item8).setOnClickListener(this)

        // The cap passed here matches the limits that bindBooks uses for showCount, so the
        // callback knows how many books the section can hold.
        findViewById<TextView>(R.id.change).setOnClickListener {
            changeListener?.invoke(position, beanId, if (compactMode) 5 else 9)
            val map = linkedMapOf<String, Any>()
            map["new_change_click"] = 1
            map["channel"] = channel
            EventReporter.reportPath("path_book_city", map)
        }
        // Opens subtitleProtocol only when it is set, but reports the same new_change_click event
        // as the change link either way.
        findViewById<TextView>(R.id.all).setOnClickListener {
            cityEntity?.subtitleProtocol?.let {
                WebUrlParser.dispatchUrlQuietly(context, it)
            }
            val map = linkedMapOf<String, Any>()
            map["new_change_click"] = 1
            map["channel"] = channel
            EventReporter.reportPath("path_book_city", map)
        }
        // Popularity labels take the same click handler as the item groups, so tapping a score
        // opens the same book.
        bookScoreArray.map { item ->
            item.setOnClickListener(this)
        }
    }
    /**
     * Builds a new recorder on each call from the current books. The index pairs 0–0, 1–4 and 5–8
     * match the list positions that bindBooks puts in the featured view and in each row.
     */
    override fun getRecorderHelper(): ExposureRecorder {
        val recordInfos = ArrayList<RecordInfo>()
        val recordBookView = RecordInfo(findViewById(R.id.book_view), 0, 0)
        val recordInfoFirstGroup = RecordInfo(findViewById(R.id.constraintLayoutFirst), 1, 4)
        val recordInfoSecondGroup = RecordInfo(findViewById(R.id.constraintLayoutSecond), 5, 8)
        recordInfos.add(recordBookView)
        recordInfos.add(recordInfoFirstGroup)
        recordInfos.add(recordInfoSecondGroup)
        return ListExposureRecorder(books,recordInfos)

    }

    companion object {
        private const val MODULE_CODE_READ_PAGE_END_PUZZLE = 104
    }

    /**
     * With no books, nothing is recorded or launched. Otherwise item n opens books[n], since
     * books[0] belongs to book_view, and an unmatched id falls back to books[1].
     */
    override fun onClick(view: View?) {
        if (books.isEmpty()) {
            return
        }
        val book = when (view?.id) {
            R.id.ll_item1, R.id.tv_popularity1 -> books[1]
            R.id.ll_item2, R.id.tv_popularity2 -> books[2]
            R.id.ll_item3, R.id.tv_popularity3 -> books[3]
            R.id.ll_item4, R.id.tv_popularity4 -> books[4]
            R.id.ll_item5, R.id.tv_popularity5 -> books[5]
            R.id.ll_item6, R.id.tv_popularity6 -> books[6]
            R.id.ll_item7, R.id.tv_popularity7 -> books[7]
            R.id.ll_item8, R.id.tv_popularity8 -> books[8]
            else -> books[1]
        }
        // The route is set to DETAIL before the click is recorded, so the recorded action and the
        // detail entrance carry the same ntuModel.
        book.ntuModel.route = NtuRoute.DETAIL.value
        ReadingRecorder.recordReadAction(NtuAction.CLICK, book.bookId,book.ntuModel)
        // A null title is passed as an empty string.
        ActivityLauncher.startBookDetail(context, BookDetailEntrance(book.bookId,book.bookTitle?:"",book.ntuModel))
    }
  

    /**
     * The fields are stored before the views are filled, so the click handlers always see the
     * values of the latest bind.
     */
    fun bind(
        bean: BookCityEntity,
        position: Int,
        changeListener: ((position: Int, beanId: Long, maxNum: Int) -> Unit)?,
        compactMode: Boolean = false,
        channel: Int = -1,
        extra: Boolean = false
    ) {
        this.changeListener = changeListener
        this.cityEntity = bean
        this.position = position
        this.compactMode = compactMode
        this.channel = channel
        // In both branches the all and change links end up GONE. Only a non-blank subtitleProtocol
        // copies subtitle into the all text.
        if((bean.subtitleProtocol?:"").isNotBlank()){
            findViewById<TextView>(R.id.all).visibility = GONE
            findViewById<TextView>(R.id.all).text = bean.subtitle
            findViewById<TextView>(R.id.change).visibility = GONE
        }else{
            findViewById<TextView>(R.id.all).visibility = GONE
            findViewById<TextView>(R.id.change).visibility = GONE
        }
        bean.title?.let {
            findViewById<TextView>(R.id.tv_item_title).text = it
        }
        // When bean.books is null, books is cleared and the grid rows are hidden.
        books = bean.books ?: emptyList()
        bean.books?.let {
            bindBooks(bean, it,compactMode,channel)
        } ?: run {
            findViewById<ConstraintLayout>(R.id.constraintLayoutFirst).visibility = GONE
            findViewById<ConstraintLayout>(R.id.constraintLayoutSecond).visibility = GONE
        }
        bean.subtitle?.let {
            findViewById<TextView>(R.id.change).text = it
        }
        // beanId is set last, after the books are bound. The change link reads it only when
        // tapped.
        beanId = bean.id
    }
    

    /**
     * An empty list returns at once and leaves the views as the previous bind set them.
     */
    private fun bindBooks(entity: BookCityEntity,list: List<Book>, compactMode: Boolean,channel:Int) {
        if (list.isEmpty()) {
            return
        }
        val book = list[0]
        // The second argument to bindBook is true only when channel equals
        // MODULE_CODE_READ_PAGE_END_PUZZLE.
        findViewById<BookViewNewV2>(R.id.book_view).bindBook(book,channel== MODULE_CODE_READ_PAGE_END_PUZZLE)
        // Example: in compact mode with 12 books, showCount is 5, so only the first row is shown
        // with indices 1 to 4. Without compact mode, 7 books give 7 and also fill one row, while
        // 12 books give 9 and fill both rows with indices 1 to 8.
        val showCount = if (compactMode) {
            list.size.coerceAtMost(5)
        } else {
            list.size.coerceAtMost(9)
        }
        // Only the first row of items is filled unless the second row is shown
        var itemCount = 5
        // Fewer than five books cannot fill a row, so both rows are hidden and the featured right
        // label below is also skipped.
        if(showCount<5){
            findViewById<ConstraintLayout>(R.id.constraintLayoutFirst).visibility = GONE
            findViewById<ConstraintLayout>(R.id.constraintLayoutSecond).visibility = GONE
            return
        }
        else if(showCount<9){
            findViewById<ConstraintLayout>(R.id.constraintLayoutFirst).visibility = VISIBLE
            findViewById<ConstraintLayout>(R.id.constraintLayoutSecond).visibility = GONE
        }else{
            findViewById<ConstraintLayout>(R.id.constraintLayoutFirst).visibility = VISIBLE
            findViewById<ConstraintLayout>(R.id.constraintLayoutSecond).visibility = VISIBLE
            itemCount = showCount
        }

        (1 until itemCount).forEach { index ->
            val currentBook = list[index]
            bookImageArray[index - 1].loadHalfCornerCover(currentBook.bookCoverImage)
            // The bookmark callback captures index, so a result that arrives later still updates
            // the cover it was requested for.
            UnlockTicketDelegate.showNewBookMark(currentBook) { isFree ->
                bookImageArray[index - 1].setUnlockTicketVisible(isFree)
            }
            bookNameArray[index - 1].text = currentBook.bookTitle
            bookScoreArray[index - 1].text = currentBook.rating
            // Only isExclusive equal to 1 shows the tag. Other values make it INVISIBLE, which
            // keeps its space in the layout.
            if(1==currentBook.isExclusive){
                bookRightTabArray[index - 1].visibility = VISIBLE
                bookRightTabArray[index - 1].setBackgroundResource(R.drawable.book_right_bg)
                bookRightTabArray[index - 1].setText(R.string.right_label_store_new)
                bookRightTabArray[index - 1].setTextColor(Color.parseColor("#522A02"))

            }else{
                bookRightTabArray[index - 1].visibility = View.INVISIBLE
            }
        }
        // The type is 0 for an exclusive featured book and 8 otherwise. The text, color and
        // background passed with it are the same ones used for the grid tags.
        val type= if(1==book.isExclusive){
            0
        }else{
            8
        }
        findViewById<BookViewNewV2>(R.id.book_view)?.setRightLabel(
            type,
            context.getString(R.string.right_label_store_new),
            Color.parseColor("#522A02"),
            R.drawable.book_right_bg
        )
    }
}
