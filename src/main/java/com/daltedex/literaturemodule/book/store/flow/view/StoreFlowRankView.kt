/*
 * Shows a two-tab ranking block whose pages sit in an XBanner filled through RankPageAdapter.
 * Tapping a tab and swiping a page both update currentPosition and repaint the tabs.
 * currentPosition also decides which page view receives the record and report calls through
 * curHolderView. bindData must run to supply rankItems and moduleItem; before that, tab changes
 * only repaint styles. Attach and detach events are passed on to the current page view.
 */
package com.daltedex.literaturemodule.book.store.flow.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.viewpager.widget.ViewPager

import app.util.dimen.DimenUtils
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.ezalter.EzUtil
import com.daltedex.library.view.record.JLRecordFrameLayoutView
import com.daltedex.library.view.textview.ManropeExtraBoldTextView
import com.daltedex.library.view.textview.ManropeMediumTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.store.flow.adapter.RankPageAdapter
import com.daltedex.literaturemodule.book.store.flow.model2.FlowModule
import com.daltedex.literaturemodule.book.store.flow.model2.FlowModuleItem
import com.daltedex.literaturemodule.book.store.flow.model2.FlowRankItem
import com.stx.xhb.androidx.XBanner
import kotlin.math.ceil

class StoreFlowRankView : JLRecordFrameLayoutView {
    companion object {

    }

    private var pagerAdapter: RankPageAdapter? = null

    /**
     * Index of the selected tab and page, where 0 is hot and any other value is trending. It is
     * written by selectTab and onPageSelected, and read by updateTabStyles and curHolderView.
     */
    private var currentPosition = 0
    private var rankItems: List<FlowRankItem>? = null

    private var moduleItem :FlowModule?=null

    constructor(context: Context) : this(context,null)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        View.inflate(context, R.layout.view_store_flow_rank_item, this)
        // currentPosition starts at 0, so this paints the hot tab as selected before any data
        // arrives.
        refreshTabs()
        initListeners()
    }

    private fun initListeners() {
        // The adapter is created here but handed to the banner only in bindData, so curHolderView
        // yields null until data is bound.
        pagerAdapter = RankPageAdapter()

        findViewById<XBanner>(R.id.xb_hot_rank)?.a(object :ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // Order matters here. The clear runs while currentPosition still points at the page
            // being left, and the report runs after it points at the new page.
            override fun onPageSelected(position: Int) {
                curHolderView?.clearRecords(moduleItem?.moduleName)
                currentPosition=position
                updateTabStyles()
                curHolderView?.reportCategoryOnResume(moduleItem?.moduleName)
            }
        })


        findViewById<LinearLayoutCompat>(R.id.ll_rank_hot)?.setOnClickListener {
            selectTab(0)
            EventReporter.reportValue("path_discover_trend_click", "action", "hottest")
        }

        findViewById<LinearLayoutCompat>(R.id.ll_rank_trending)?.setOnClickListener {
            selectTab(1)
            EventReporter.reportValue("path_discover_trend_click", "action", "trending")
        }
    }

    private fun refreshTabs() {
        updateTabStyles()
    }

    private fun updateTabStyles() {
        if (currentPosition == 0) {
            findViewById<LinearLayoutCompat>(R.id.ll_rank_hot)?.setBackgroundResource(R.drawable.bg_store_rank_tag_selected)
            findViewById<ManropeMediumTextView>(R.id.tv_rank_hot)?.setTextColor(Color.parseColor("#ffffff"))
            findViewById<AppCompatImageView>(R.id.iv_rank_hot)?.setImageResource(R.drawable.ic_rank_hot_selected)

            findViewById<LinearLayoutCompat>(R.id.ll_rank_trending)?.setBackgroundResource(R.drawable.bg_store_rank_tag)
            findViewById<ManropeMediumTextView>(R.id.tv_rank_trending)?.setTextColor(Color.parseColor("#515151"))
            findViewById<AppCompatImageView>(R.id.iv_rank_trending)?.setImageResource(R.drawable.ic_rank_trending)
        } else {
            findViewById<LinearLayoutCompat>(R.id.ll_rank_hot)?.setBackgroundResource(R.drawable.bg_store_rank_tag)
            findViewById<ManropeMediumTextView>(R.id.tv_rank_hot)?.setTextColor(Color.parseColor("#515151"))
            findViewById<AppCompatImageView>(R.id.iv_rank_hot)?.setImageResource(R.drawable.ic_rank_hot)

            findViewById<LinearLayoutCompat>(R.id.ll_rank_trending)?.setBackgroundResource(R.drawable.bg_store_rank_tag_selected)
            findViewById<ManropeMediumTextView>(R.id.tv_rank_trending)?.setTextColor(Color.parseColor("#ffffff"))
            findViewById<AppCompatImageView>(R.id.iv_rank_trending)?.setImageResource(R.drawable.ic_rank_trending_selected)
        }
    }

    override fun onViewDetached() {
        mVisible = false
        curHolderView?.onViewDetached()
    }

    override fun onViewAttached() {
        mVisible = true
        curHolderView?.onViewAttached()
    }


    private fun selectTab(position: Int) {
        // Re-selecting the current tab does nothing. Because of this, bindData's selectTab(0) does
        // not move the banner when position 0 is already selected.
        if (currentPosition == position) return
        currentPosition = position
        updateTabStyles()
        rankItems?.let {
            // The banner moves only if that page exists. With one rank item, tapping trending
            // repaints the tabs but leaves the banner on page 0.
            if (position < it.size) {
                findViewById<XBanner>(R.id.xb_hot_rank)?.setBannerCurrentItem(position)
            }
        }
    }

    /**
     * This is resolved on every access, so it always follows currentPosition. It is null when the
     * adapter has no holder for that index.
     */
    private val curHolderView: StoreFlowRankPageView?
        get() {
            val holder = pagerAdapter?.getHolder(currentPosition)
            return holder?.rankPageView
        }


    fun bindData(item: FlowModule) {

        // two books per row in the banner
        val size = item.rankItems?.firstOrNull()?.books?.size ?: 0
        // Only the first rank's book count sets the height. For example, 5 books gives ceil(2.5) =
        // 3 rows, so the height is 3 × 87dp; 0 books collapses the banner to height 0.
        val lines = ceil(size/2f).toInt()
        findViewById<XBanner>(R.id.xb_hot_rank)?.layoutParams?.run { height = DimenUtils.dpToPx(87) * lines }

        findViewById<ManropeExtraBoldTextView>(R.id.tv_module_title)?.text = item.moduleTitle
        rankItems = item.rankItems
        moduleItem = item
        // rankItems is assigned first, so the range check in selectTab sees the new list.
        selectTab(0)
        rankItems?.let {
            val items = mutableListOf<FlowModuleItem>()
            // Only the first rank is flagged selected. Each rank is wrapped with the module name,
            // which falls back to an empty string when null.
            it.forEachIndexed { index, flowRankItem ->
                flowRankItem.isSelected = index == 0
                items.add(FlowModuleItem(flowRankItem,item.moduleName?:""))
            }
            findViewById<XBanner>(R.id.xb_hot_rank)?.setBannerData(items, pagerAdapter)
            findViewById<XBanner>(R.id.xb_hot_rank)?.a(false)
            // Tab labels are replaced only when there are at least two ranks; otherwise the
            // layout's own text stays.
            if((rankItems?.size?:0>=2)){
                findViewById<ManropeMediumTextView>(R.id.tv_rank_hot)?.text = it[0].rankName
                findViewById<ManropeMediumTextView>(R.id.tv_rank_trending)?.text = it[1].rankName
            }
        }

        // When this flag is set, the whole tag row is hidden, leaving only the banner pages.
        if (EzUtil.isTrendingRemoved){
            findViewById<LinearLayoutCompat>(R.id.ll_tags)?.visibility=View.GONE
        }else{
            findViewById<LinearLayoutCompat>(R.id.ll_tags)?.visibility=View.VISIBLE
        }

    }

    fun onCategorySelected(category: String?) {

    }

    /**
     * setCategory, resetCategory and refreshCategory all act only on the current page view and do
     * nothing while it is null.
     */
    fun setCategory(category: String?) {
        curHolderView?.reportCategoryOnIdle(category)
    }

    fun resetCategory(category: String?) {
        curHolderView?.clearRecords(category)
    }

    fun refreshCategory(category: String?) {
        curHolderView?.reportCategoryOnResume(category)
    }
}
