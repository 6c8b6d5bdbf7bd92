/*
 * A custom ConstraintLayout that shows up to four ranking tabs above a ViewPager with one page per
 * ranking. bindCity must run first: it keeps only rankings that have books, builds a fresh
 * HotRankPagerAdapter, and then refreshTabs restores the page last chosen for this ranking type
 * from PrefsManager. Each page change writes that index back, keyed by rankingType, and updates
 * selectedTitle, which the "all" button passes on when it launches. Exposure recording is
 * forwarded to whichever page view sits at selectedIndex.
 */
package com.daltedex.literaturemodule.book.store.v2.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.ViewPager
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.PrefsManager
import com.daltedex.library.utils.ScreenUtil
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.store.v2.adapter.HotRankPagerAdapter
import com.daltedex.literaturemodule.book.store.v2.data.BookCityEntity
import com.daltedex.literaturemodule.book.store.v2.data.Ranking
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.global.NtuModelBean
import com.daltedex.literaturemodule.record.ExposureRecorder
import com.daltedex.literaturemodule.record.RecorderProvider
import com.daltedex.literaturemodule.record.SimpleAdapter
import com.daltedex.literaturemodule.utils.DateTimeUtils

class BookStoreHotRankViewNew(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs), RecorderProvider {

    private lateinit var viewPager: ViewPager
    private lateinit var pageAdapter: HotRankPagerAdapter
    private var recorderHelper: ExposureRecorder? = null

    private var showDetail: Boolean = false
    private var selectedTitle: String? = null
    /**
     * Set only by onPageSelected. The exposure recorder reads it to choose which page view gets
     * the events.
     */
    private var selectedIndex: Int = 0
    private var cityEntity: BookCityEntity? = null
    /**
     * Used in two ways: it picks the launch mode in the "all" click handler, and it forms part of
     * the prefs key, so each ranking type remembers its own tab.
     */
    private var rankingType: Int = 102
    private lateinit var titleView: TextView
    private var rankings: List<Ranking> = mutableListOf()

    init {
        ScreenUtil.getScreenWidth()
        View.inflate(context, R.layout.layout_hot_rank_store_new_rank, this)
        viewPager = findViewById(R.id.viewPager)
        // Assumes getTodayDate returns a dash-separated string with at least two parts, since
        // index 1 is read directly.
        val format: Array<String> = DateTimeUtils.getTodayDate().split("-").toTypedArray()
        val month: String = format[1]
        val day: String = if (month.startsWith("0")) month.substring(0, 1) else month
        titleView = findViewById(R.id.title)
        // Type 102 launches with mode 0 and any other type with mode 1. selectedTitle stays null
        // until bindCity finds a non-empty ranking.
        findViewById<View>(R.id.all).setOnClickListener { v ->
            if (rankingType == 102) {
                ActivityLauncher.noOpStart(v.context, 0, selectedTitle, null, null, 3)
            } else {
                ActivityLauncher.noOpStart(v.context, 1, selectedTitle, null, null, 3)
            }
            EventReporter.reportValue("path_book_city", "key_ranking_all", "click_$rankingType")
        }
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                EventReporter.reportValue("path_book_city", "key_ranking", "click_{$rankingType}_{$position}")
            }

            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageSelected(position: Int) {
                selectedIndex = position
                // Saved under a key such as "ViewPagerIndex102", so the next refreshTabs for that
                // type reopens this page.
                PrefsManager.getInstance().putInt("ViewPagerIndex$rankingType", position)
                // Indexing is safe only while the pager's pages line up with rankings. bindCity
                // gives the adapter the same filtered list.
                selectedTitle = rankings[position].title
                pageAdapter.itemViews?.get(position)?.setShowData(true)
            }

        })
    }

    /**
     * Each call builds a new recorder and replaces recorderHelper. The page is resolved at event
     * time, and getOrNull drops events for missing pages. pageAdapter must already be set by
     * bindCity.
     */
    override fun getRecorderHelper(): ExposureRecorder {
        return object : ExposureRecorder {
            override fun recordExposure(position: Int, location: SimpleAdapter.VisibleLocation) {
                pageAdapter.itemViews.getOrNull(selectedIndex)?.getNtuHelper()?.recordExposure(position, location)
            }

            override fun recordExposureList(list: List<NtuModelBean>) {
                pageAdapter.itemViews.getOrNull(selectedIndex)?.getNtuHelper()?.recordExposureList(list)
            }

        }.also {
            recorderHelper = it
        }
    }

    /**
     * Lazy, so the lookups run after the init block has inflated the layout. List order matches
     * page indexes 0–3.
     */
    private val textViewList by lazy {
        listOf(
            findViewById<TextView>(R.id.tv_first),
            findViewById<TextView>(R.id.tv_second),
            findViewById<TextView>(R.id.tv_three),
            findViewById<TextView>(R.id.tv_four)
        )
    }

    private fun clearTabSelection() {
        textViewList.forEach { tab ->
            tab.isSelected = false
        }
    }

    /**
     * Sizes outside 1–4 leave every view unchanged. Spacers are only ever made visible here, never
     * hidden.
     */
    private fun updateTabVisibility(rankings: List<Ranking>) {
        when (rankings.size) {
            1 -> {
                findViewById<TextView>(R.id.tv_first).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_second).visibility = View.GONE
                findViewById<TextView>(R.id.tv_three).visibility = View.GONE
                findViewById<TextView>(R.id.tv_four).visibility = View.GONE
            }
            2 -> {
                findViewById<TextView>(R.id.tv_first).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_second).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_three).visibility = View.GONE
                findViewById<TextView>(R.id.tv_four).visibility = View.GONE
                findViewById<View>(R.id.space_first).visibility = View.VISIBLE
            }
            3 -> {
                findViewById<TextView>(R.id.tv_first).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_second).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_three).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_four).visibility = View.GONE
                findViewById<View>(R.id.space_first).visibility = View.VISIBLE
                findViewById<View>(R.id.space_second).visibility = View.VISIBLE
            }
            4 -> {
                findViewById<TextView>(R.id.tv_first).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_second).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_three).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_four).visibility = View.VISIBLE
                findViewById<View>(R.id.space_first).visibility = View.VISIBLE
                findViewById<View>(R.id.space_second).visibility = View.VISIBLE
                findViewById<View>(R.id.space_three).visibility = View.VISIBLE
            }
        }
    }

    fun bindCity(cityEntity: BookCityEntity, rankingType: Int, showDetail: Boolean) {
        this.cityEntity = cityEntity
        this.rankingType = rankingType
        this.showDetail = showDetail
        // This highlight is temporary: refreshTabs clears it and selects the saved index instead.
        findViewById<TextView>(R.id.tv_first).isSelected = true
        titleView.text = cityEntity.title ?: ""
        findViewById<TextView>(R.id.all).visibility = View.GONE
        findViewById<TextView>(R.id.all).text = cityEntity.subtitle ?: ""
        // Filters the entity in place so the adapter and rankings hold the same entries. For
        // example, [A with 3 books, B with none, C with null books] becomes [A].
        cityEntity.rankings = cityEntity.rankings?.filter { it.books?.isNotEmpty() == true }?.toMutableList()
        // If the entity has no ranking list, the previous rankings are kept.
        rankings = cityEntity.rankings?.filter { it.books?.isNotEmpty() == true }?.toMutableList() ?: rankings
        if (rankings.isNotEmpty()) {
            selectedTitle = rankings[0].title
        }
        updateTabVisibility(rankings)
        // A new adapter is made on every bind, which discards the old page views. With an
        // offscreen limit of 3, all four possible pages stay alive.
        pageAdapter = HotRankPagerAdapter(context, this.showDetail)
        viewPager.adapter = pageAdapter
        viewPager.offscreenPageLimit = 3
        cityEntity.rankings?.let {
            pageAdapter.setRankings(it)
        }
        refreshTabs()
    }

    /**
     * Titles are written only to tabs that have a ranking, but all four tabs get click listeners.
     */
    private fun refreshTabs() {
        textViewList.forEachIndexed { index, textView ->
            if (index < rankings.size) {
                textView.text = rankings[index].title
            }
        }
        textViewList.forEachIndexed { tabIndex, tab ->
            tab.setOnClickListener(TabClickListener(tabIndex, tab, this))
        }
        clearTabSelection()
        // Falls back to 0 when nothing is saved. Setting currentItem fires onPageSelected only if
        // the page actually changes, and that handler then stores the same index again.
        val defaultIndex = PrefsManager.getInstance().getInt("ViewPagerIndex$rankingType", 0)
        textViewList[defaultIndex].isSelected = true
        viewPager.currentItem = defaultIndex
    }

    /**
     * Holds a reference to the owner view so it can reach its private tabs and pager. Changing
     * currentItem triggers onPageSelected, which updates selectedTitle and prefs before the
     * clicked tab is highlighted.
     */
    private class TabClickListener(
        private val index: Int,
        private val tabView: TextView,
        private val owner: BookStoreHotRankViewNew
    ) : View.OnClickListener {
        override fun onClick(v: View) {
            owner.clearTabSelection()
            owner.viewPager.currentItem = index
            tabView.isSelected = true
        }
    }
}
