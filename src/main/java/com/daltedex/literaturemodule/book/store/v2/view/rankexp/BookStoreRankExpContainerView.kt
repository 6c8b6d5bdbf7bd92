/*
 * Shows a ranking card with up to four tabbed pages of books in a ViewPager. bindCity filters the
 * entity's rankings, sets which tabs show, builds a fresh pager adapter and selects the page last
 * saved for the same rank type. Page changes and tab clicks keep the page, the selected tab and
 * the saved index in step. The "all" entry opens the ranking of the current tab. Book lists the
 * adapter reports are kept in books and passed on to the exposure recorder, if one exists.
 */
package com.daltedex.literaturemodule.book.store.v2.view.rankexp

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.ViewPager

import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.PrefsManager
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.store.v2.adapter.BookStoreRankExpPagerAdapter
import com.daltedex.literaturemodule.book.store.v2.data.BookCityEntity
import com.daltedex.literaturemodule.book.store.v2.data.Ranking
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.record.ExposureRecorder
import com.daltedex.literaturemodule.record.RecorderProvider
import com.daltedex.literaturemodule.record.ViewPagerBookRecordHelper
import com.daltedex.literaturemodule.utils.DateTimeUtils

class BookStoreRankExpContainerView constructor(context: Context, attrs: AttributeSet?) :
    ConstraintLayout(context, attrs), RecorderProvider {

    /**
     * Title of the current page, updated on bind and on page change, and passed along by the "all"
     * click handler.
     */
    private var rankingTitle: String? = null
    private var cityEntity: BookCityEntity? = null
    private var savedPageIndex: Int = 0
    /**
     * Rank type from the latest bindCity. It keys the saved page index and picks the launch
     * argument of the "all" entry.
     */
    private var rankType: Int = 102
    /**
     * Tab views in display order, so index i matches rankings[i] and pager page i.
     */
    private val textViews by lazy {
        listOf(
            findViewById<TextView>(R.id.tv_first),
            findViewById(R.id.tv_second),
            findViewById(R.id.tv_three),
            findViewById(R.id.tv_four)
        )
    }

    private var rankings: List<Ranking> = ArrayList()
    private var books: List<Book> = listOf()

    /**
     * Builds a new helper over the pager and the current books on each call. It is stored in
     * recorder so later book-list callbacks from bindCity reach it.
     */
    override fun getRecorderHelper(): ExposureRecorder {
        return ViewPagerBookRecordHelper(vp, 4, books).apply {
            recorder = this
        }
    }

    /**
     * Stays null until getRecorderHelper is called, so book updates before that are not forwarded.
     */
    private var recorder: ViewPagerBookRecordHelper? = null

    private lateinit var vp: ViewPager
    private lateinit var pagerAdapter: BookStoreRankExpPagerAdapter
    private lateinit var dateText: String
    private lateinit var titleView: TextView
    init {
        // 基础布局
        View.inflate(context, R.layout.layout_store_rank_container_exp, this)
        // 分页容器
        vp = findViewById(R.id.viewPager)
        pagerAdapter = BookStoreRankExpPagerAdapter(context)
        vp.adapter = pagerAdapter
        // Keeps three pages on either side alive, so with at most four rankings every page stays
        // attached.
        vp.offscreenPageLimit = 3
        (vp as StoreRankContainerExpViewPager).childListener = (object : ChildScrollListener {
            // Reads the pagerAdapter field at call time, so it follows the adapter that bindCity
            // swaps in. It assumes every page view is a BookStoreRankExpRvView.
            override fun canChildScroll(direction: Int): Boolean {
                return (pagerAdapter.getPageViews()[vp.currentItem] as BookStoreRankExpRvView).canScrollRankHorizontally(direction)
            }
        })

        // 头部日期
        val date = DateTimeUtils.getTodayDate().split("-")
        val month = date[1].let { if (it.startsWith("0")) it.substring(0, 1) else it }
        // The date string from DateTimeUtils is split on "-", and its second and third parts are
        // joined with the month and day suffixes. The string must have at least three parts.
        dateText = date[1] + "月" + date[2] + "日更新"
        findViewById<TextView>(R.id.tv_date).text = dateText

        // 头部标题/“全部”入口
        titleView = findViewById(R.id.title)
        findViewById<View>(R.id.all).setOnClickListener {
            // Rank type 102 starts the launcher with 0; any other type uses 1.
            if(rankType == 102){
                ActivityLauncher.noOpStart(it.context, 0, rankingTitle)
            }else{
                ActivityLauncher.noOpStart(it.context, 1, rankingTitle)
            }
            // The event value carries the rank type, for example "click_102".
            EventReporter.reportValue("path_book_city", "key_ranking_all", "click_$rankType")
        }

        // 标签联动
        vp.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionPixels: Int) {
                EventReporter.reportValue(
                    "path_book_city",
                    "key_ranking",
                    "click_{$rankType}_{$position}"
                )
            }

            override fun onPageSelected(position: Int) {
                // Saves the page under a key per rank type; bindCity reads it back, so each rank
                // type reopens on the page last shown.
                PrefsManager.getInstance().putInt("ViewPagerIndex$rankType", position)
                rankingTitle = rankings[position].title
                // Tells the newly selected page to show its data.
                pagerAdapter.getPageViews()?.get(position)?.setShowData()
                clearTabSelection()
                // The position can index textViews only while the adapter has at most four pages.
                textViews[position].isSelected = true
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })

        findViewById<View>(R.id.v_right_area).visibility = View.GONE
    }

    private fun clearTabSelection() {
        textViews.forEach {
            it.isSelected = false
        }
    }

    /** 根据 rankings 数量动态显示/隐藏标签 */
    private fun updateTabVisibility(rankings: List<Ranking>) {
        // Shows one tab per ranking and one fewer spacer than tabs. The last visible tab gets the
        // end background and any tabs between get the middle one. Sizes 0 or above 4 leave the
        // views as they were.
        when (rankings.size) {
            1 -> {
                // 只显示第一个标签
                findViewById<TextView>(R.id.tv_first).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_second).visibility = View.GONE
                findViewById<TextView>(R.id.tv_three).visibility = View.GONE
                findViewById<TextView>(R.id.tv_four).visibility = View.GONE
                findViewById<View>(R.id.space_first).visibility = View.GONE
                findViewById<View>(R.id.space_second).visibility = View.GONE
                findViewById<View>(R.id.space_three).visibility = View.GONE
            }
            2 -> {
                // 显示前两个标签
                findViewById<TextView>(R.id.tv_first).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_second).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_three).visibility = View.GONE
                findViewById<TextView>(R.id.tv_four).visibility = View.GONE

                findViewById<TextView>(R.id.tv_second).setBackgroundResource(R.drawable.selector_rank_item_end)
                findViewById<View>(R.id.space_first).visibility = View.VISIBLE
                findViewById<View>(R.id.space_second).visibility = View.GONE
                findViewById<View>(R.id.space_three).visibility = View.GONE

            }
            3 -> {
                // 显示前三个标签
                findViewById<TextView>(R.id.tv_first).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_second).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_three).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_four).visibility = View.GONE

                findViewById<TextView>(R.id.tv_three).setBackgroundResource(R.drawable.selector_rank_item_end)
                findViewById<TextView>(R.id.tv_second).setBackgroundResource(R.drawable.selector_rank_item_middle)
                findViewById<View>(R.id.space_first).visibility = View.VISIBLE
                findViewById<View>(R.id.space_second).visibility = View.VISIBLE
                findViewById<View>(R.id.space_three).visibility = View.GONE
            }
            4 -> {
                // 显示所有四个标签
                findViewById<TextView>(R.id.tv_first).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_second).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_three).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_four).visibility = View.VISIBLE

                findViewById<TextView>(R.id.tv_second).setBackgroundResource(R.drawable.selector_rank_item_middle)
                findViewById<TextView>(R.id.tv_three).setBackgroundResource(R.drawable.selector_rank_item_middle)
                findViewById<TextView>(R.id.tv_four).setBackgroundResource(R.drawable.selector_rank_item_end)
                findViewById<View>(R.id.space_first).visibility = View.VISIBLE
                findViewById<View>(R.id.space_second).visibility = View.VISIBLE
                findViewById<View>(R.id.space_three).visibility = View.VISIBLE
            }
            else -> {
                // 其他数量不调整标签
            }
        }
    }


    /**
     * Call order matters: rankings are filtered before the tab count, the title and the page index
     * are worked out, and the adapter is bound before bindTabs moves the pager.
     */
    fun bindCity(item: BookCityEntity, type: Int, isLast: Boolean) {
        cityEntity = item
        rankType = type
        findViewById<TextView>(R.id.tv_first).isSelected = true
        titleView.text = item.title
        findViewById<TextView>(R.id.all).text = item.subtitle

        // 标签页数据
        item.rankings = item.rankings?.filter {
            it.books?.isEmpty() == false
        }?.toMutableList()
        item.rankings?.let { rankings = it.filter {
            it.books?.isEmpty() == false
        } }

        // Both the "all" title and the tab setup need at least one ranking.
        if (rankings.isNotEmpty())
            rankingTitle = rankings[0].title

        // 根据 rankings 数量动态显示/隐藏标签
        updateTabVisibility(rankings)

        // A new adapter each bind drops the pages of the previous entity.
        pagerAdapter = BookStoreRankExpPagerAdapter(context)
        vp.adapter = pagerAdapter
        // 适配器装配
        savedPageIndex = PrefsManager.getInstance().getInt("ViewPagerIndex$type", 0)
            .coerceAtMost(rankings.lastIndex).coerceAtLeast(0)

        item.rankings?.let {
            // The adapter reports book lists through this callback; they replace books and are
            // forwarded to the recorder.
            pagerAdapter.bindRankings(it, { books ->
                this.books = books
                recorder?.onBooksChanged(this.books)
            }, savedPageIndex)
        }

        // The bottom spacer is hidden only for the last card.
        if (isLast) {
            findViewById<View>(R.id.view_bottom_space).visibility = View.GONE
        } else {
            findViewById<View>(R.id.view_bottom_space).visibility = View.VISIBLE
        }

        bindTabs()
    }

    /** 绑定/刷新标签文本与点击行为 */
    private fun bindTabs() {

        // Only tabs with a matching ranking get a title; the others keep their old text.
        textViews.forEachIndexed { index, view ->
            if (index < rankings.size)
                view.text = rankings[index].title
        }

        // Listeners are set on all four tabs, including hidden ones.
        textViews.forEachIndexed { index, textView ->
            textView.setOnClickListener(TabClickListener(index, textView, this))
        }

        // Replaces the selection from the start of bindCity with the saved page.
        clearTabSelection()
        textViews[savedPageIndex].isSelected = true
        vp.currentItem = savedPageIndex
    }


    /**
     * A click selects its tab directly. Setting currentItem also fires onPageSelected, which
     * selects the same tab again and saves the index.
     */
    private class TabClickListener(private val index: Int, private val tab: TextView, private val container: BookStoreRankExpContainerView) : View.OnClickListener {
        override fun onClick(v: View?) {
            container.clearTabSelection()
            container.vp.currentItem = index
            tab.isSelected = true
        }
    }

}
