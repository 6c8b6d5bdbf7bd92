/*
 * Shows a featured book above eight numbered book slots and opens the detail screen for the tapped
 * slot. init inflates the layout and makes this view the click handler of each slot container and
 * popularity label, so onClick maps the tapped view's id to an entry of books. getRecorderHelper
 * reads the same list for exposure tracking, split over three views.
 */
package com.daltedex.literaturemodule.book.store.v2.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.NtuRoute
import com.cloud.noveltracer.ReadingRecorder
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.detail.BookDetailEntrance
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.record.ExposureRecorder
import com.daltedex.literaturemodule.record.ListExposureRecorder
import com.daltedex.literaturemodule.record.RecordInfo
import com.daltedex.literaturemodule.record.RecorderProvider
import com.daltedex.literaturemodule.view.BookCoverView
import com.daltedex.literaturemodule.view.MediumBoldTextView
import kotlinx.android.synthetic.main.layout_recommend_store_new.view.*

class BookStoreRecommendViewCategory @JvmOverloads constructor(context: Context, attrs: AttributeSet?) :
    ConstraintLayout(context, attrs), View.OnClickListener, RecorderProvider {

    // Only the "all" click reads these two, forwarding them unchanged to itemClickListener with
    // entrance 9.
    private var selectedIndex: Int = -1
    private var pageIndex: Int = 0
    private var itemClickListener: ((selectedIndex: Int, pageIndex: Int, entrance: Int) -> Unit)? = null
    // Index 0 is the featured book and indices 1–8 feed the slots, so onClick needs at least nine
    // entries or it throws IndexOutOfBoundsException.
    private var books: List<Book> = emptyList()

    // Lazy so the synthetic lookups run only after init has inflated the layout; index i in each
    // of these arrays belongs to slot i+1.
    private val bookImageArray by lazy {
        arrayOf<BookCoverView>(
            bv_book_cover1,
            bv_book_cover2,
            bv_book_cover3,
            bv_book_cover4,
            bv_book_cover5,
            bv_book_cover6,
            bv_book_cover7,
            bv_book_cover8
        )
    }

    private val bookNameArray by lazy {
        arrayOf<TextView>(
            tv_book_name1,
            tv_book_name2,
            tv_book_name3,
            tv_book_name4,
            tv_book_name5,
            tv_book_name6,
            tv_book_name7,
            tv_book_name8
        )
    }

    private val bookScoreArray by lazy {
        arrayOf<MediumBoldTextView>(
            tv_popularity1,
            tv_popularity2,
            tv_popularity3,
            tv_popularity4,
            tv_popularity5,
            tv_popularity6,
            tv_popularity7,
            tv_popularity8
        )
    }

    private val bookRightTabArray by lazy {
        arrayOf<TextView>(
            tv_right_label1,
            tv_right_label2,
            tv_right_label3,
            tv_right_label4,
            tv_right_label5,
            tv_right_label6,
            tv_right_label7,
            tv_right_label8
        )
    }

    init {

        // Must come first: the listeners below and the lazy bookScoreArray all look up children of
        // this layout.
        LayoutInflater.from(context).inflate(R.layout.layout_recommend_store_new, this)
        ll_item1.setOnClickListener(this)
        ll_item2.setOnClickListener(this)
        ll_item3.setOnClickListener(this)
        ll_item4.setOnClickListener(this)
        ll_item5.setOnClickListener(this)
        ll_item6.setOnClickListener(this)
        ll_item7.setOnClickListener(this)
        ll_item8.setOnClickListener(this)

        all.setOnClickListener {
            itemClickListener?.invoke(selectedIndex, pageIndex,9)
        }

        // Score labels share the slot handler, so tapping a score opens the same book as tapping
        // its slot.
        for(view in bookScoreArray){
            view.setOnClickListener(this)
        }
    }

    // Builds a fresh recorder on each call; the number pairs follow the book indices used in
    // onClick: 0–0 for book_view, 1–4 for constraintLayoutFirst and 5–8 for
    // constraintLayoutSecond.
    override fun getRecorderHelper(): ExposureRecorder {
        val viewList : List<RecordInfo> = arrayListOf(
            RecordInfo(book_view,0,0),
            RecordInfo(constraintLayoutFirst,1,4),
            RecordInfo(constraintLayoutSecond,5,8))

        return ListExposureRecorder(books,viewList)
    }

    override fun onClick(view: View?) {

        // books[0] 属于 book_view，条目 1~8 对应 books[1]~books[8]
        val book :Book = when(view?.id){
            // A slot's container and its score label share one branch; any other id falls back to
            // books[1].
            R.id.ll_item1,R.id.tv_popularity1 ->{
                books[1]
            }
            R.id.ll_item2,R.id.tv_popularity2 ->{
                books[2]
            }
            // For example, a tap on ll_item3 or on tv_popularity3 both resolve to books[3].
            R.id.ll_item3,R.id.tv_popularity3 ->{
                books[3]
            }
            R.id.ll_item4,R.id.tv_popularity4 ->{
                books[4]
            }
            R.id.ll_item5,R.id.tv_popularity5 ->{
                books[5]
            }
            R.id.ll_item6,R.id.tv_popularity6 ->{
                books[6]
            }
            R.id.ll_item7,R.id.tv_popularity7 ->{
                books[7]
            }
            R.id.ll_item8,R.id.tv_popularity8 ->{
                books[8]
            }
            else -> books[1]
        }

        // 路由到详情页
        book.ntuModel.route = NtuRoute.DETAIL.value
        // 点击埋点
        ReadingRecorder.recordReadAction(NtuAction.CLICK, book.bookId, book.ntuModel)


        // The route is set before the click record, so both the record and this entrance carry the
        // DETAIL route; a null title is passed as an empty string.
        val entrance = BookDetailEntrance(book.bookId,book.bookTitle?:"", book.ntuModel)
        ActivityLauncher.startBookDetail(context, entrance)
    }

    companion object{
    }
}
