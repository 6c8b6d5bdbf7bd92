/*
 * Shows a ranking's books as horizontally snapping pages of up to eight, with a bar of indicator
 * segments that marks the current page. setData splits the ranking into pages and stores a
 * callback. setShowData then gives the pages to the adapter once, builds the indicator and reports
 * the current page's books to the callback. After that, each page snap reported by the scroll
 * listener highlights the matching segment, switches books to that page and calls the callback
 * again.
 */
package com.daltedex.literaturemodule.book.store.v2.view.rankexp

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.daltedex.library.utils.DensityUtils
import com.daltedex.library.utils.ScreenUtil
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.store.v2.data.Ranking
import com.daltedex.literaturemodule.data.db.entity.Book
import java.util.HashMap

class BookStoreRankExpRvView : ConstraintLayout {

    /**
     * Created on the first findCachedView call; maps view ids to views that were already looked
     * up.
     */
    private var viewCache: HashMap<Int, View?>? = null
    /**
     * Books of the page on screen; they are passed to dataCallback on display and on each page
     * change.
     */
    private var books: List<Book> = emptyList()
    private var dataCallback : ((list : List<Book>)->Unit)? = null
    /**
     * Pages built by setData, at most two per call; setShowData gives this list to the adapter,
     * and initIndicator makes one segment for each entry.
     */
    private val pages = arrayListOf<List<Book>>()
    private lateinit var adapter : StoreRankExpRVAdapter
    /**
     * Lets setShowData fill the adapter and build the indicator only on its first call.
     */
    private var dataShown = false

    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs) {
        inflate(context, R.layout.layout_store_rank_exp_rv, this)

        val layoutManager  = LinearLayoutManager(context)
        // Horizontal orientation puts the pages side by side, so the snap helper settles on one
        // page at a time.
        layoutManager.orientation = RecyclerView.HORIZONTAL
        (findCachedView(R.id.rv_rank) as RecyclerView).layoutManager = layoutManager
        adapter = StoreRankExpRVAdapter(R.layout.layout_rank_exp1_item)
        (findCachedView(R.id.rv_rank) as RecyclerView).adapter = adapter
        // The same helper instance goes to SnapPageScrollListener below, which reports page
        // selections from it.
        val helper = OrientationAwarePagerSnapHelper()
        helper.attachToRecyclerView(findCachedView(R.id.rv_rank) as RecyclerView)
        (findCachedView(R.id.rv_rank) as RecyclerView).addOnScrollListener(SnapPageScrollListener(helper, object : SnapPageScrollListener.PageChangeListener {
            override fun onPageSelected(position: Int) {
                // Ignores selections until setShowData has filled the adapter; position indexes
                // adapter.data, so position 1 selects the second page of eight.
                if(adapter.data.isNotEmpty()) {
                    (findCachedView(R.id.ll_indicator)!! as LinearLayout).setIndicator(position)
                    books = adapter.data[position]
                    dataCallback?.invoke(books)
                }
            }

            override fun onPageScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

            }

            override fun onPageStateChanged(recyclerView: RecyclerView, newState: Int) {

            }

        }))
    }

    /**
     * Lets a parent ask whether the list can still scroll left (negative direction) or right
     * (positive direction) before it takes the gesture.
     */
    fun canScrollRankHorizontally(direction: Int): Boolean {
        return findCachedView(R.id.rv_rank)!!.canScrollHorizontally(direction)
    }

    // At most 16 books, split into pages of 8
    fun setData(bean: Ranking, animate: Boolean = false, callback: ((list : List<Book>) -> Unit)?) {
            // A ranking with null books returns at once and leaves all state as it was, including
            // any earlier callback.
            var displayDatas: List<Book> = bean.books ?: return
            // Example: 20 books are cut to 16 and give pages of books 1–8 and 9–16; 11 books give
            // 1–8 and 9–11; 5 books give a single page.
            if(displayDatas.size > 16) {
                displayDatas = displayDatas.take(16)
            }
            dataCallback = callback
            if (displayDatas.size > 8) {
                val firstDatas = displayDatas.take(8)
                val secondDatas = displayDatas.subList(8, if (displayDatas.size > 16) {
                    16
                } else {
                    displayDatas.size
                })
                pages.add(firstDatas)
                pages.add(secondDatas)
                // The first page is the one shown at start, so books begins with it.
                books = firstDatas
            } else {
                pages.add(displayDatas)
                books = displayDatas
            }
            // Without animate, nothing appears until setShowData is called separately.
            if (animate) {
                setShowData()
            }
    }


    /**
     * Gives the child at index a rounded filled background and every other child a transparent
     * one; an index with no matching child leaves all children transparent.
     */
    fun LinearLayout.setIndicator(index : Int) {
        for(i in 0 until this.childCount) {
            if(index == i) {
                val view = this.getChildAt(i)
                val drawable = GradientDrawable()
                drawable.cornerRadius = DensityUtils.dp2px(5f).toFloat()
                drawable.setColor(Color.parseColor("#0091FF"))
                view.background = drawable
            }
            else {
                val view = this.getChildAt(i)
                val drawable = GradientDrawable()
                drawable.setColor(Color.TRANSPARENT)
                view.background = drawable
            }
        }
    }

    /**
     * The first call fills the adapter and the indicator; later calls only report the current
     * page's books again.
     */
    fun setShowData() {
        if(!dataShown) {
            dataShown = true
            // Item width is the screen width minus the store_rank_margin dimension taken once for
            // each side.
            adapter.setItemWidth(ScreenUtil.getScreenWidth() - context.resources.getDimensionPixelOffset(R.dimen.store_rank_margin) * 2)
            adapter.setNewData(pages)
            initIndicator()
            dataCallback?.invoke(books)
        }
        else {
            dataCallback?.invoke(books)
        }
    }

    /**
     * Shows ll_indicator in place of pageIndicator and rebuilds it with one segment per page. It
     * then gives the bar a rounded background and highlights segment 0, which matches the page
     * shown at start.
     */
    fun initIndicator() {
        findCachedView(R.id.ll_indicator)!!.visibility = View.VISIBLE
        findCachedView(R.id.pageIndicator)!!.visibility = View.GONE
        (findCachedView(R.id.ll_indicator)!! as LinearLayout).removeAllViews()
        for(i in 0 until pages.size) {
            val view = View(getContext())
            // All segments have the same weight, so each one gets an equal share of the bar.
            view.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
            (findCachedView(R.id.ll_indicator)!! as LinearLayout).addView(view)
        }
        val drawable = GradientDrawable()
        drawable.cornerRadius = DensityUtils.dp2px(5f).toFloat()
        drawable.setColor(Color.parseColor("#F3F3F3"))
        (findCachedView(R.id.ll_indicator)!! as LinearLayout).background = drawable
        (findCachedView(R.id.ll_indicator)!!
                as LinearLayout).setIndicator(0)
    }

    /**
     * Returns the cached view for an id and calls findViewById on a miss; a null result is stored
     * as null, so that id is looked up again on every call.
     */
    private fun findCachedView(resId: Int) : View?{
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

}
