/*
 * Hosts a tabbed pager of rank label pages and loads their data through the presenter. initView
 * reads the arguments from newInstance and binds the pager to magicIndicator. loadData shows a
 * loading state and asks the presenter for the rank, which answers through onFetchRankSuccess or
 * onFetchRankFailed. On success, one StoreRankContainerFragmentV2 is built per label; only the
 * label whose id matches labelId receives the fetched ranks, books, description and jump
 * parameter, and that page is selected. On failure, an ErrorFragment fills the container, and its
 * retry reaches onRetry, which simply loads again.
 */
package com.daltedex.literaturemodule.book.store.rankv2

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.daltedex.library.mvp.fragment.BaseMvpFragment
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.store.rankv2.adapter.RankPagerAdapter
import com.daltedex.literaturemodule.book.store.rankv2.contract.RankPresenterContract
import com.daltedex.literaturemodule.book.store.rankv2.contract.RankStoreView
import com.daltedex.literaturemodule.book.store.rankv2.bean.NewRankResultV2
import com.daltedex.literaturemodule.book.store.rankv2.presenter.StoreRankPresenterV2
import com.daltedex.literaturemodule.global.base.page.ErrorFragment
import com.daltedex.literaturemodule.global.base.page.PageRetryListener
import com.daltedex.literaturemodule.utils.FragmentUtils
import kotlinx.android.synthetic.main.layout_title_container_framelayout_v2.*
import net.lucode.hackware.magicindicator.ViewPagerHelper
import net.lucode.hackware.magicindicator.buildins.UIUtil
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView

class StoreRankTitleContainerFragmentV2 : BaseMvpFragment<RankPresenterContract>(), RankStoreView,
    PageRetryListener {
    companion object {
        fun newInstance(gender: Int, rank: String?, labelId: Int, labelType: Int): StoreRankTitleContainerFragmentV2 {
            val fragment = StoreRankTitleContainerFragmentV2()
            val args = Bundle()
            args.putInt("key_gender", gender)
            args.putString("key_rank", rank)
            args.putInt("key_label_id", labelId)
            args.putInt("key_label_type", labelType)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Corner radius of the tab line: 1.5 dp converted to pixels, computed on first use from the
     * hosting activity.
     */
    private val mRoundRadius: Float by lazy {
        UIUtil.dip2px(activity, 1.5).toFloat()
    }

    private var gender: Int = 0
    private var adapter: RankPagerAdapter? = null

    private var rankResult: NewRankResultV2? = null
    private var labelId = 0
    /**
     * Position of the label matching labelId. buildFragments sets it as a side effect, and it
     * keeps its previous value (0 at first) when no label matches.
     */
    private var currentIndex = 0
    private var rankTitle: String = ""
    /**
     * -1 when the argument is absent; it is passed unchanged to the presenter with gender, labelId
     * and rankTitle.
     */
    private var labelType = -1

    override fun registerPresenter(): Class<out RankPresenterContract> {
        return StoreRankPresenterV2::class.java
    }

    override fun getLayoutId(): Int {
        return R.layout.layout_title_container_framelayout_v2
    }

    override fun initView() {
        arguments?.run {
            gender = getInt("key_gender", 0)
            rankTitle = getString("key_rank", "")
            labelId = getInt("key_label_id")
            labelType = getInt("key_label_type", -1)
        }
        adapter = RankPagerAdapter(childFragmentManager)
        // Keeps up to four pages on each side of the current one attached, so nearby tabs are not
        // rebuilt when switching.
        viewPager.offscreenPageLimit = 4
        viewPager.adapter = adapter
        ViewPagerHelper.bind(magicIndicator, viewPager)
    }

    override fun loadData() {
        presenter?.apply {
            showLoading()
            fetchRankStore(gender, labelId, rankTitle, labelType)
        }
    }


    override fun onRetry() {
        loadData()
    }


    override fun onFetchRankSuccess(result: NewRankResultV2) {
        dismissLoading()
        // Hides the container that holds the error page after a failed fetch.
        layout_container_framelayout.visibility = View.GONE
        rankResult = result
        // buildFragments must run first because it sets currentIndex, which the following lines
        // read.
        val fragments = buildFragments()
        // The index is written straight into the pager before the adapter gets its pages, then set
        // again through currentItem and the indicator once the tabs exist. With labels A, B, C and
        // labelId matching B, all three steps use 1.
        setPagerCurrentItem(viewPager, currentIndex)
        adapter?.setFragments(fragments, buildLabelNames())
        initIndicator()
        viewPager.currentItem = currentIndex
        magicIndicator.b(currentIndex)
    }

    override fun onFetchRankFailed() {
        // Shows the container and places an ErrorFragment into it, with this fragment as its retry
        // listener.
        layout_container_framelayout.visibility = View.VISIBLE
        replaceContainerFragment(ErrorFragment.newInstance(this) as Fragment)
        dismissLoading()
    }

    private fun buildFragments(): List<Fragment> {
        val fragments = arrayListOf<Fragment>()
        // A null result or null labels yields an empty list, and currentIndex stays as it was.
        rankResult?.labels?.forEachIndexed { index, label ->
            if (label.id == labelId) {
                currentIndex = index
                fragments.add(
                    StoreRankContainerFragmentV2.createInstance(
                        gender,
                        label,
                        rankTitle,
                        rankResult?.ranks,
                        rankResult?.books,
                        rankResult?.description,
                    rankResult?.jumpParameter)
                )
            } else {
                // Every other label is created with an empty rank title and null ranks, books,
                // description and jump parameter.
                fragments.add(
                    StoreRankContainerFragmentV2.createInstance(
                        gender,
                        label,
                        "",
                        null,
                        null,
                        null,
                        null))
            }
        }
        return fragments
    }

    private fun buildLabelNames(): List<String> {
        val labels = arrayListOf<String>()
        // Titles follow label order, so title i belongs to the fragment at index i from
        // buildFragments.
        rankResult?.labels?.forEach {
            labels.add(it.name)
        }

        return labels
    }

    private fun initIndicator() {
        val commonNavigator = CommonNavigator(activity)
        commonNavigator.adapter = object : CommonNavigatorAdapter() {

            // Rebuilds the name list from rankResult on every call, so the count and the titles
            // always reflect the latest result.
            override fun getCount(): Int {
                return buildLabelNames().size
            }

            override fun getTitleView(context: Context, index: Int): IPagerTitleView? {
                val titleView = ColorTransitionPagerTitleView(context)
                titleView.normalColor = Color.parseColor("#282828")
                titleView.selectedColor = Color.parseColor("#2d97fe")
                if (index == 0) {
                    titleView.text = "  " + buildLabelNames()[index] + "  "
                } else {
                    titleView.text = "  " + buildLabelNames()[index] + "  "
                }
                titleView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // Tapping a tab moves the pager, and the indicator follows through the
                        // ViewPagerHelper binding made in initView.
                        viewPager.currentItem = index
                    }
                })
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13F)
                return titleView
            }

            override fun getIndicator(context: Context): IPagerIndicator? {
                val indicator = LinePagerIndicator(context)
                // MODE_EXACTLY makes the line use the fixed 10 dp width set below rather than the
                // title's width.
                indicator.mode = LinePagerIndicator.MODE_EXACTLY
                indicator.lineWidth = UIUtil.dip2px(context, 10.0).toFloat()
                indicator.roundRadius = mRoundRadius
                indicator.setColors(Color.parseColor("#2d97fe"))
                return indicator
            }
        }
        magicIndicator.navigator = commonNavigator
    }

    // Sets ViewPager's private current index without triggering a page change
    private fun setPagerCurrentItem(pager: ViewPager, item: Int) {
        try {
            // Looks the field up on ViewPager itself. Any failure, such as a missing field, is
            // printed, and the pager index is left unchanged.
            Class.forName("androidx.viewpager.widget.ViewPager")
                .getDeclaredField("mCurItem").apply {
                    isAccessible = true
                    setInt(pager, item)
                }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun replaceContainerFragment(fragment: Fragment) {
        // Places the fragment in layout_container_framelayout through the child fragment manager,
        // so it lives inside this fragment.
        FragmentUtils.replaceFragment(childFragmentManager, R.id.layout_container_framelayout, fragment)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
