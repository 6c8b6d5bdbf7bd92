/*
 * Hosts a two-page ranking and classification screen whose pages are StoreRankContainerFragmentV3
 * instances for gender 0 and gender 1. Arguments are read in initArguments before initView builds
 * the titles, the indicator and the fragment list, so the shared position field sets the page
 * order everywhere. When position is 1 the gender-1 page comes first; otherwise the gender-0 page
 * does. Only the first page receives the incoming rank selection and label filter, while the
 * second starts unfiltered. The shown page is chosen from the user's gender, a pending footer tab
 * request or a title tap, and showing the screen or starting a search reports analytics events.
 */
package com.daltedex.literaturemodule.book.store.rankv3

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.cloud.noveltracer.NtuEntrance
import com.cloud.noveltracer.NtuLayout
import com.cloud.noveltracer.NtuModelBuilder
import com.daltedex.dialer.base.account.user.UserInfoManager
import com.daltedex.dialer.base.baseutil.AppUtils
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.base.contract.MvpBinder
import com.daltedex.library.base.contract.MvpContract
import com.daltedex.library.mvp.presenter.ModelBoundPresenter
import com.daltedex.library.mvp.fragment.BaseMvpFragment
import com.daltedex.library.utils.StatusBarUtil
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.store.tabs.TabPagerAdapter
import com.daltedex.literaturemodule.book.store.v2.view.StoreSecondaryFooterView
import com.daltedex.literaturemodule.commercial.util.CommercialUtil
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.view.ScaleTransitionPagerTitleView
import kotlinx.android.synthetic.main.frag_rank_classification_container_v3.*
import net.lucode.hackware.magicindicator.ViewPagerHelper
import net.lucode.hackware.magicindicator.buildins.UIUtil
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator

class RankClassificationContainerFragment : BaseMvpFragment<MvpBinder>(), MvpContract {
    /**
     * Page order flag read from the "gender_to_position" argument: 1 puts the gender-1 page first,
     * and any other value keeps gender 0 first. It stays -1 only when no arguments were set or -1
     * was passed.
     */
    private var position = -1
    private var entrance = 0
    private var rankSelect :String=""
    private var labelId :Int = 0
    private var labelType :Int = -1

    /**
     * These are lazy because context exists only once the fragment is attached; they are first
     * read when initView builds the indicator.
     */
    private val lineHeight: Float by lazy { UIUtil.dip2px(context, 3.0).toFloat() }
    private val lineWidth: Float by lazy { UIUtil.dip2px(context, 16.0).toFloat() }
    private val yOffset: Float by lazy { UIUtil.dip2px(context, 7.0).toFloat() }
    private val roundRadius: Float by lazy { UIUtil.dip2px(context, 1.5).toFloat() }
    private val startInterpolator= AccelerateInterpolator()
    private val endInterpolator= DecelerateInterpolator(2.0f)

    override fun getPresenterClass() : Class<out MvpBinder> {
        return ModelBoundPresenter::class.java
    }

    override fun getLayoutId()=R.layout.frag_rank_classification_container_v3

    override fun initView() {
        val statusBarHeight = StatusBarUtil.getStatusBarHeight(requireContext())
        (view_top_bg.layoutParams as ConstraintLayout.LayoutParams).height += statusBarHeight
        view_top_bg.setPadding(0, statusBarHeight, 0, 0)

        childFragmentManager.let {fm->
            val adapter = TabPagerAdapter(fm)
            viewPager.adapter = adapter

            // Titles are built once and passed to both the indicator and the adapter, so the tab
            // labels and pages share one order.
            val labels = createTitles()
            setupIndicator(labels)
            adapter.setData(createFragments(),labels)
        }
        iv_search.setOnClickListener {

            EventReporter.reportValue("path_new_sort", "key_search_click", "click")
            // For the other pages the referrer is male when the current page holds the gender-0
            // fragment. With position 0, page 0 gives true != false, which is male. With position
            // 1, page 0 gives true != true, which is female, matching the swapped order.
            if (viewPager.currentItem == 2) {//全部的的导流
                val builder = NtuModelBuilder.createFromQuery(CommercialUtil.getPushIdPrefix(AppUtils.getAppContext()) + "02905000")
                val logNtu = builder.build().ntu
                ActivityLauncher.startSearch(it.context, "rank", referrer = logNtu)

            } else {
                //男和女的导流
                val logNtu = if ((viewPager.currentItem == 0) != (position == 1)) NtuModelBuilder.create(
                    NtuEntrance.CATEGORY_MALE, NtuLayout.SEARCH_BOX).build().ntu else NtuModelBuilder.create(
                    NtuEntrance.CATEGORY_FEMALE, NtuLayout.SEARCH_BOX).build().ntu
                ActivityLauncher.startSearch(it.context, "rank", referrer = logNtu)

            }

        }

        // Posting defers the selection until the view pager has its adapter and layout. Using the
        // gender directly as the page index follows the non-swapped order.
        if (position == -1) {
            viewPager?.post {
                viewPager?.currentItem = UserInfoManager.getGender()
            }
        }

        // Entrance 1 hides the back button, and the same value makes createFragments pass "tab"
        // instead of "rank".
        if(entrance == 1){
            backImage.visibility = View.GONE
        }else{
            backImage.visibility = View.VISIBLE
        }

        activity?.let { StatusBarUtil.applyStatusBarStyle(it) }

        backImage.setOnClickListener {
            activity?.finish()
        }

        // type is 1 for an empty rank selection and 2 otherwise, and rankid carries the raw
        // selection string.
        EventReporter.reportPath(
            "path_new_rankandsort_list_show", mapOf(
                "type" to (if (rankSelect.isEmpty()) 1 else 2),
                "entrance" to entrance,
                "rankid" to rankSelect
            )
        )

    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Runs each time the attached fragment is shown again, so the page is re-selected on every
        // return.
        if(isAdded && !hidden){
            if(StoreSecondaryFooterView.pendingTab == StoreSecondaryFooterView.ChangeToTab.NONE){
                viewPager?.let {
                    // Without a pending request the user's gender picks the page. With position 1,
                    // gender 1 maps to page 0 and any other gender to page 1; otherwise the gender
                    // value is the index itself.
                    it.setCurrentItem(if(position==1) {
                        if(UserInfoManager.getGender() == 1) 0 else 1
                    } else UserInfoManager.getGender())
                }
            }else {
                viewPager?.let {
                    // A pending footer request takes precedence, and its gender value is mapped to
                    // the page index the same way, following the swapped layout for position 1.
                    it.setCurrentItem(if(position==1) {
                        if(StoreSecondaryFooterView.pendingTab.gender == 1) 0 else 1
                    } else StoreSecondaryFooterView.pendingTab.gender)
                }
            }
        }
    }


    override fun onVisibilityChanged(visible: Boolean) {
        super.onVisibilityChanged(visible)
        // The exposure event and status bar style are applied on every show, so the bar matches
        // this screen whenever it becomes visible.
        if (visible) {
            //获取曝光打点
            EventReporter.reportValue("path_kernel", "key_kernel","show_sort")

            activity?.let { StatusBarUtil.applyStatusBarStyle(it) }
        }
    }

    override fun initArguments(bundle: Bundle?) {
        super.initArguments(bundle)
        arguments?.apply {
            // Falls back to the user's gender only when the key is absent.
            position = getInt("gender_to_position",UserInfoManager.getGender())

            // The default title applies only to a missing key. newInstance always writes this key,
            // so the passed string is used as is, including an empty one.
            rankSelect = getString("key_rankselect", getString(R.string.str_all_classification))
            labelId = getInt("key_label_id", 0)
            labelType = getInt("key_label_type", -1)
            entrance = getInt("key_entrance", 0)
        }
    }


    private fun createFragments() : MutableList<Fragment> {
        val elements = mutableListOf<Fragment>()
        //排行或者分类进入
        val entrance = if(entrance == 1){
            "tab"
        }else{
            "rank"
        }

        // The first page gets the caller's rank selection and label filter; the second gets an
        // empty selection, label id 0 and type -1. For example, position 1 puts gender 1 with the
        // filter at index 0 and gender 0 at index 1.
        if (position!=1) {
            elements.add(StoreRankContainerFragmentV3.newInstance(0, rankSelect, labelId, labelType, entrance))
            elements.add(StoreRankContainerFragmentV3.newInstance(1, "", 0, -1, entrance))
        }else{
            elements.add(StoreRankContainerFragmentV3.newInstance(1, rankSelect, labelId, labelType, entrance))
            elements.add(StoreRankContainerFragmentV3.newInstance(0, "", 0, -1, entrance))
        }

        return elements
    }


    private fun createTitles() : MutableList<String> {
        val elements = mutableListOf<String>()
        // Mirrors the order in createFragments so that each title sits above its own page.
        if (position==1){
            elements.add(getString(R.string.a_00014))
            elements.add(getString(R.string.a_00013))
        }else{
            elements.add(getString(R.string.a_00013))
            elements.add(getString(R.string.a_00014))
        }
        return elements
    }

    private fun setupIndicator(titles: MutableList<String>) {
        // setup magic indicator
        val commonNavigator = CommonNavigator(context)
        val commonNavigatorAdapter = object : CommonNavigatorAdapter() {

            // One title per page, so the navigator count matches the adapter's page count.
            override fun getCount() = titles.size

            override fun getTitleView(context: Context, index: Int): IPagerTitleView {
                val simplePagerTitleView = ScaleTransitionPagerTitleView(context)
                simplePagerTitleView.text = titles[index]
                simplePagerTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19f)
                simplePagerTitleView.normalColor = normalColor
                simplePagerTitleView.selectedColor = selectedColor
                simplePagerTitleView.typeface = Typeface.DEFAULT_BOLD
                // Tapping a title jumps straight to its page, while ViewPagerHelper.bind below
                // keeps the indicator following swipes.
                simplePagerTitleView.setOnClickListener { viewPager.currentItem = index }
                return simplePagerTitleView
            }

            override fun getIndicator(context: Context): IPagerIndicator {
                val indicator = LinePagerIndicator(context)
                // MODE_EXACTLY draws the line at the fixed lineWidth instead of the title's width.
                indicator.mode = LinePagerIndicator.MODE_EXACTLY
                indicator.lineHeight = lineHeight
                indicator.lineWidth = lineWidth
                indicator.roundRadius = roundRadius
                indicator.startInterpolator = startInterpolator
                indicator.endInterpolator = endInterpolator
                indicator.setColors(selectedColor)
                indicator.yOffset = yOffset
                return indicator
            }
        }
        commonNavigator.adapter = commonNavigatorAdapter

        act_store_secondary_tl.navigator = commonNavigator
        ViewPagerHelper.bind(act_store_secondary_tl, viewPager)
    }


    companion object {
        /**
         * Selected and normal colors hold the same value, so a title's color does not change when
         * it is selected.
         */
        private var selectedColor = Color.parseColor("#1A1A1A")
        private var normalColor = Color.parseColor("#1A1A1A")

        fun newInstance(gender: Int, rankSelect: String,labelId: Int ,labelType: Int, entrance: Int) : RankClassificationContainerFragment {
            return RankClassificationContainerFragment().apply {
                val bundle = Bundle()
                // The gender is stored under the key that initArguments reads into position, which
                // sets the page order.
                bundle.putInt("gender_to_position", gender)
                bundle.putString("key_rankselect",rankSelect)
                bundle.putInt("key_label_id",labelId)
                bundle.putInt("key_label_type",labelType)
                bundle.putInt("key_entrance",entrance)
                arguments = bundle
            }
        }
    }

}
