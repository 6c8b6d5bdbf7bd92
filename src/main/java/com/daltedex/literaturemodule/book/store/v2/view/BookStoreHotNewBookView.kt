/*
 * Shows a header with the title and today's update date above a ViewPager of ranking pages, and
 * reports page views and exposure. bindCityEntity stores the entity, filters its rankings, creates
 * a new pager adapter and hands it a single ranking built from the entity's books. The page
 * listener stores the selected index per categoryId, lets the exposure helper report, and tells
 * the selected page to show its data. getRecorderHelper is what creates that helper, so until it
 * has been called, page changes skip exposure reporting.
 */
package com.daltedex.literaturemodule.book.store.v2.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.ViewPager
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.ScreenUtil
import com.daltedex.library.utils.PrefsManager
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.store.v2.adapter.HotNewBookPagerAdapter
import com.daltedex.literaturemodule.book.store.v2.data.BookCityEntity
import com.daltedex.literaturemodule.book.store.v2.data.Ranking
import com.daltedex.literaturemodule.record.ExposureRecorder
import com.daltedex.literaturemodule.record.RecorderProvider
import com.daltedex.literaturemodule.record.RankingRecordHelper
import com.daltedex.literaturemodule.utils.DateTimeUtils

class BookStoreHotNewBookView : ConstraintLayout, RecorderProvider {
    private lateinit var pageAdapter: HotNewBookPagerAdapter
    private var recordHelper: RankingRecordHelper? = null
    private var currentTitle: String? = null
    private var cityEntity: BookCityEntity? = null
    private var viewCache:HashMap<Int, View>? = null
    /**
     * Used in event values and in the preference key for the saved page index; bindCityEntity
     * replaces this default.
     */
    private var categoryId = 102

    //一个榜单上最多展示的图书
    private val maxBooks = 8
    /**
     * This field is reassigned, never changed in place, so each holder keeps the list it was
     * given.
     */
    private var rankings:List<Ranking> = ArrayList()
    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs) {
        ScreenUtil.getScreenHeight()
        View.inflate(context, R.layout.layout_store_new_book_hot, this)
        val viewPager: ViewPager = findViewById(R.id.viewPager)
        val today = DateTimeUtils.getTodayDate()
        // Expects a value split by "-" into at least three parts, with the month second and the
        // day third. Only the month loses a leading zero, so a month of "03" with a day of "07"
        // reads 3 and 07.
        val split = today.split("-")
        var month = split[1]
        if (month.startsWith("0")) {
            month = month.removeRange(0, 1)
        }
        updateDate = month + "月" + split[2] + "日更新"
        val tvDate: TextView = getCachedView(R.id.tv_date) as TextView
        tvDate.text = updateDate
        titleView = findViewById(R.id.title)
        val tvAll = getCachedView(R.id.all) as TextView
        tvAll.visibility = View.GONE
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            // This fires on every scroll frame, so one swipe sends many events.
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                EventReporter.reportValue("path_book_city", "key_ranking", "click_{${categoryId}}_{${position}}")
            }

            override fun onPageSelected(position: Int) {
                // The key includes categoryId, so each category remembers its own last page.
                PrefsManager.getInstance().putInt("ViewPagerIndex${categoryId}", position)
                recordHelper?.reportCurrent()
                // position must be a valid index into rankings, which after bindCityEntity holds a
                // single entry.
                currentTitle = rankings[position].title
                // Only the selected page fills its rows here, and pages that are never selected
                // stay empty.
                pageAdapter?.itemViews?.get(position)?.setShowData(true)
            }

        })
        this.viewPager = viewPager

    }
    override fun getRecorderHelper(): ExposureRecorder? {
        // Each call builds a new helper over the rankings list as it stands now and replaces the
        // one onPageSelected reports through. A helper created before bindCityEntity keeps the old
        // list.
        return RankingRecordHelper(viewPager, 4, rankings, maxBooks).also {
            recordHelper = it
        }
    }

    private var updateDate: String? = null

    private var viewPager: ViewPager
    private var titleView: TextView
    fun bindCityEntity(item: BookCityEntity, categoryId: Int, hideBottomSpace: Boolean) {
        cityEntity = item
        this.categoryId = categoryId
        titleView.text = item.title
        val tvAll: TextView = getCachedView(R.id.all) as TextView
        tvAll.text = item.subtitle
        // This filter is written back onto the caller's entity, so rankings with null or empty
        // books are removed from the entity itself.
        item.rankings = item.rankings?.filter {
            !it.books.isNullOrEmpty()
        }?.toMutableList()
        item.rankings?.filter {
            !it.books.isNullOrEmpty()
        }?.let {
            rankings = it
        }
        if (rankings.isNotEmpty()) {
            rankings[0].title
        }
        item.books?.take(maxBooks)
        // A new adapter is set on every bind, which replaces the previous pages.
        pageAdapter = HotNewBookPagerAdapter(context, false).apply {
            viewPager.adapter = this
        }
        // Keeps up to three pages on each side of the current one alive, so their item views stay
        // in the adapter.
        viewPager.offscreenPageLimit = 3

        // The pager gets one page made from the entity's books, with empty strings for the other
        // fields and the entity's ntu value. That list also becomes rankings, which onPageSelected
        // indexes.
        val ranking = Ranking(item.books, "", "", item.ntu)
        MutableList(1) { _ ->
            ranking
        }.also { list ->
            rankings = list
            pageAdapter.setRankings(list)
        }
        if (hideBottomSpace) {
            getCachedView(R.id.view_bottom_space)!!.visibility = View.GONE
        } else {
            getCachedView(R.id.view_bottom_space)!!.visibility = View.VISIBLE
        }
        EventReporter.reportValue("path_new_tab_verify_uv", "show_uv", 1)
    }

    // Looks up child views by id once and keeps them for later calls
    fun getCachedView(resID: Int): View? {
        if (viewCache == null) {
            viewCache = hashMapOf()
        }
        // An id that findViewById could not find is stored as null, so later calls look it up
        // again.
        val view = viewCache!![resID]
        if (view != null) {
            return view
        }
        viewCache!![resID] = findViewById<View>(resID)
        return viewCache!![resID]
    }
}
