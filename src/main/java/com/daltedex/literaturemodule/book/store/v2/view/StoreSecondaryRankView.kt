/*
 * Shows one ranked block of books as a grid. It has a header with a title, a subtitle link and
 * today's update date, then up to line × columns books numbered in order. bind takes an entity
 * from the host list and hides the whole view when its ranking has no books; otherwise it fills
 * the header and the adapter. An item click records a CLICK action and opens book detail, and the
 * subtitle link reports analytics events and opens a category search. Exposure goes through a
 * RecyclerRecordHelper that calls onExposed with visible positions, which are looked up in the
 * current books list.
 */
package com.daltedex.literaturemodule.book.store.v2.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.NtuRoute
import com.cloud.noveltracer.ReadingRecorder
import com.daltedex.library.analytics.EventReporter
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.detail.BookDetailEntrance
import com.daltedex.literaturemodule.book.store.v2.data.StoreSecondaryEntity
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.record.ExposureListener
import com.daltedex.literaturemodule.record.ExposureRecorder
import com.daltedex.literaturemodule.record.RecorderProvider
import com.daltedex.literaturemodule.record.RecyclerRecordHelper
import com.daltedex.literaturemodule.search.bean.CategoryEntrance
import com.daltedex.literaturemodule.utils.DateTimeUtils
import com.daltedex.literaturemodule.view.BookCoverView

class StoreSecondaryRankView : ConstraintLayout, RecorderProvider, ExposureListener {
    /**
     * Number of grid rows; together with columns it caps how many books are shown, for example 4
     * rows × 2 columns = 8.
     */
    var line = 4

    private var dateText: String? = null
    private var entity: StoreSecondaryEntity? = null
    /**
     * Read once by setupRecycler for the span count, and again by fillBooks for the cap.
     */
    private var columns = 2
    private var books: List<Book>? = null
    private var mKind: String? = null
    private lateinit var adapter: RankBookAdapter
    /**
     * The position passed to bind; it is sent in the more-link analytics value and as tagSelect
     * when the category search opens.
     */
    private var rankIndex = 0

    constructor(context: Context) : this(context, null)
    /**
     * Both constructors end here, so init runs once per instance and inflates the layout before
     * any bind call.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    private fun init() {
        View.inflate(context, R.layout.book_rank_layout, this)
        val rvStoreFinishBooks: RecyclerView = findViewById(R.id.rv_store_books)
        setupRecycler(rvStoreFinishBooks)
        // Header date as "<month>月<day>日更新", month shown without a leading zero
        val todayDate = DateTimeUtils.getTodayDate()
        // Expects at least three dash-separated parts, with the month second and the day third.
        // The day keeps any leading zero.
        val split = todayDate.split("-")
        val substring = if (split[1].startsWith("0")) split[1].removeRange(0, 1) else split[1]
        dateText = "${substring}月${split[2]}日更新"
        val tvDate: TextView = findViewCached(R.id.tv_date) as TextView
        tvDate.text = dateText
    }

    /**
     * Builds a new helper on each call; it watches the grid and reports back to this view's
     * onExposed.
     */
    override fun getRecorderHelper(): ExposureRecorder {
        val rvStoreFinishBooks: RecyclerView = findViewCached(R.id.rv_store_books) as RecyclerView
        return RecyclerRecordHelper(rvStoreFinishBooks, this)
    }

    /**
     * The adapter holds a prefix of books, so adapter positions index books directly. A null
     * position list records nothing.
     */
    override fun onExposed(position: MutableList<Int>?) {
        position?.forEach {
            val book = books?.get(it)
            book?.let { book ->
                ReadingRecorder.recordReadAction(NtuAction.SHOW, book.bookId, book.ntuModel)
            }
        }
    }

    private fun setupRecycler(rv: RecyclerView) {
        rv.layoutManager = GridLayoutManager(context, columns)
        // With no item animator, setNewData swaps the items without change animations.
        rv.itemAnimator = null
        adapter = RankBookAdapter(mutableListOf())
        rv.adapter = adapter
        adapter.setOnItemClickListener { _, _, position -> dispatchItemClick(position) }

    }

    private fun dispatchItemClick(position: Int) {
        // The route is set on the book's own ntuModel before recording, so both the CLICK record
        // and the detail launch carry the DETAIL route.
        val book = adapter.data[position] as Book
        book.ntuModel.route = NtuRoute.DETAIL.value
        ReadingRecorder.recordReadAction(NtuAction.CLICK, book.bookId, book.ntuModel)
        // A null title is passed as an empty string.
        ActivityLauncher.startBookDetail(context, BookDetailEntrance(book.bookId, book.bookTitle ?: "", book.ntuModel))
    }

    /**
     * Called for each host list item. kind chooses the analytics path for the more link, and
     * isLastPosition hides the bottom spacer.
     */
    fun bind(viewHolder: BaseViewHolder, entity: StoreSecondaryEntity, position: Int, kind: String, isLastPosition: Boolean) {
        this.entity = entity
        val type = entity.type
        this.rankIndex = position
        mKind = kind
        this.books = entity.ranking?.books
        // A missing or empty ranking hides the view without calling fillBooks, so the adapter
        // keeps whatever it held before.
        if(books.isNullOrEmpty()){
            this.visibility = View.GONE
        } else {
            this.visibility = View.VISIBLE
            bindHeader(entity.title, entity.subtitle, viewHolder)
            fillBooks(viewHolder, books!!)
        }

        // The spacer is set in both branches, so a view bound again for another position does not
        // keep the previous state.
        if (isLastPosition){
            (findViewCached(R.id.view_bottom_space))?.visibility = View.GONE
        }else{
            (findViewCached(R.id.view_bottom_space))?.visibility = View.VISIBLE
        }
    }

    private fun fillBooks(viewHolder: BaseViewHolder, list: List<Book>) {
        if (list.isNotEmpty()) {
            // With 4 × 2 = 8, a 12-book ranking shows its first 8 and a 5-book ranking shows all
            // 5.
            val count = line * columns
            if (list.size > count) {
                val list = list.subList(0, count)
                adapter.setNewData(list)
            } else {
                adapter.setNewData(list)
            }
        }
    }

    /**
     * Sets the title and subtitle text and replaces the subtitle's click listener on every bind.
     * The listener reads mKind, rankIndex and entity when it is clicked, not when it is bound.
     */
    fun bindHeader(title: String?, subtitle: String?, viewHolder: BaseViewHolder) {
        val tvItemTitle = findViewById<TextView>(R.id.tv_item_title)
        tvItemTitle.text = title
        val tvMore = findViewById<TextView>(R.id.tv_more)
        tvMore.text = subtitle
        tvMore.setOnClickListener {
            // Only "new_book" uses the new-book path; every other kind, including null, reports
            // under the finish-book path.
            if (mKind == "new_book") {
                EventReporter.reportValue("path_new_book_page", "key_more_rank_click", "click_${rankIndex}")
            } else {
                EventReporter.reportValue("path_finish_book_page", "key_more_rank_click", "click_${rankIndex}")
            }

            when (mKind) {
                "finished" -> {
                }
                "new_book" -> {
                }
                else -> {
                }
            }
            val eventMap = LinkedHashMap<String, Any>()
            eventMap["click"] = 1
            // One-based position of the holder in the host adapter, read at click time.
            eventMap["type"] =viewHolder.adapterPosition +1
            EventReporter.reportPath("endpage_right_more_click",eventMap)

            // Nothing opens if no entity has been bound, and missing jumpParameter fields pass
            // through as null.
            entity?.let { entity ->
                val entrance = CategoryEntrance(entity.jumpParameter?.sortTitle, entity.jumpParameter?.bookFinished)
                ActivityLauncher.startSearchCategory(context, entrance = entrance, tagSelect = rankIndex)
            }
        }
    }

    private val viewCache = HashMap<Int, View>()
    /**
     * Looks up a view once and caches it by id. A failed lookup stores null, so the next call
     * searches again.
     */
    fun findViewCached(id: Int): View? {
        var view = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            viewCache.put(id, view)
        }
        return view
    }

    private class RankBookAdapter(data: MutableList<Book>) :
            BaseQuickAdapter<Book, BaseViewHolder>(R.layout.holder_store_rank_item, data) {
        /**
         * Binds the cover, title, score text and exclusive badge; the rank number comes from the
         * item's index in the adapter data.
         */
        override fun convert(helper: BaseViewHolder, item: Book?) {
            if (item == null) return

            val imageContainer = helper.getView<View>(R.id.root_view)
            imageContainer.setTag(item?.bookId)

            val ivBookCover = helper.getView<BookCoverView>(R.id.bookCoverView)
            val mTvRightLabel1 = helper.getView<TextView>(R.id.tv_right_label1)

            helper.setText(R.id.name, item?.bookTitle)
            ivBookCover.loadCover(item?.bookCoverImage)
            helper.setText(R.id.tv_score_book, item?.displayMessage)

            val tvTitle = helper.getView<TextView>(R.id.name)
            val rank = helper.getView<TextView>(R.id.num)

            // indexOf finds the first equal item, so the number depends on Book equality. An item
            // that is not found gives -1, which leaves the rank text unchanged.
            setRankLabel(tvTitle, rank, data.indexOf(item))
            if (1 == item?.isExclusive) {
                mTvRightLabel1.visibility = View.VISIBLE
            } else {
                // INVISIBLE keeps the label's space in the layout.
                mTvRightLabel1.visibility = View.INVISIBLE
            }
        }
    
        private fun setRankLabel(tvTitle: TextView, tvRank: TextView, position: Int) {
    
            if (position < 0) return
            val number = position + 1
            tvRank.text = number.toString()
    
            // Ranks 1 to 3 take the first color, and every later rank takes the grey one.
            val color = when (number) {
                1 -> Color.parseColor("#BD8516")
                2 -> Color.parseColor("#BD8516")
                3 -> Color.parseColor("#BD8516")
                else -> Color.parseColor("#999999")
            }
            tvRank.setTextColor(color)
        }
    }
}
