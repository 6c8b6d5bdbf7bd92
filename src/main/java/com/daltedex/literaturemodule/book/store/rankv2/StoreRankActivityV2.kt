/*
 * Hosts a two-page rank screen under a MagicIndicator tab strip, with one
 * StoreRankTitleContainerFragmentV2 page built with argument 0 and one built with argument 1.
 * initView reads the launch extras and builds titles and fragments, both ordered by
 * genderPosition. It then binds the tab strip to the ViewPager and hands both lists to
 * RankPagerAdapter. Only the page placed first gets the label id, type and title from the intent;
 * the other page gets empty defaults. Title views and the indicator line share the companion's
 * colours.
 */
package com.daltedex.literaturemodule.book.store.rankv2

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator

import androidx.fragment.app.Fragment

import com.daltedex.library.base.contract.MvpBinder as IPresenter
import com.daltedex.library.base.contract.MvpContract as IView
import com.daltedex.library.mvp.presenter.ModelBoundPresenter as DefaultPresenter
import com.daltedex.library.mvp.activity.BaseMvpFragmentActivity
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.store.rankv2.adapter.RankPagerAdapter
import com.daltedex.literaturemodule.view.ScaleTransitionPagerTitleView

import kotlinx.android.synthetic.main.act_store_rank_v2.*

import net.lucode.hackware.magicindicator.ViewPagerHelper
import net.lucode.hackware.magicindicator.buildins.UIUtil
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator

class StoreRankActivityV2 : BaseMvpFragmentActivity<IPresenter>(), IView {

    /**
     * Label id, type and title come from the launch intent and are passed only to the page placed
     * first by createFragments.
     */
    private var labelId = 0
    private var labelType = -1
    private var rankTitle = ""
    /**
     * Value 1 swaps the order of pages and titles; any other value keeps the default order.
     */
    private var genderPosition: Int = 0

    /**
     * Lazy because dip2px needs the Activity's display metrics, which are not ready while fields
     * are initialised; for example, 3dp at density 2.0 gives 6px.
     */
    private val lineHeight: Float by lazy { UIUtil.dip2px(this, 3.0).toFloat() }
    private val lineWidth: Float by lazy { UIUtil.dip2px(this, 16.0).toFloat() }
    private val yOffset: Float by lazy { UIUtil.dip2px(this, 7.0).toFloat() }
    private val roundRadius: Float by lazy { UIUtil.dip2px(this, 1.5).toFloat() }

    /**
     * Used as the start and end interpolators of the indicator line while it moves between tabs.
     */
    private val accelerateInterpolator = AccelerateInterpolator()
    private val decelerateInterpolator = DecelerateInterpolator(2.0f)

    override fun initView() {
        // A missing extra yields -1 and a null intent yields 0, and both take the default order,
        // so only an explicit 1 flips the pages.
        genderPosition = intent?.getIntExtra("gender_to_position", -1) ?: 0

        intent?.apply {
            labelId = getIntExtra("key_label_id", 0)
            labelType = getIntExtra("key_label_type", -1)
            rankTitle = getStringExtra("key_rank_title") ?: ""
        }
        backImage.setOnClickListener {
            finish()
        }

        val rankPagerAdapter = RankPagerAdapter(supportFragmentManager)
        viewPager.adapter = rankPagerAdapter

        val titles: List<String> = createTitles()
        initMagicIndicator(titles)

        rankPagerAdapter.setData(createFragments(), titles)
    }

    /**
     * Position 0 of the result is the page that carries the intent's label. For example,
     * genderPosition 1 gives [1 with label, 0 empty], and any other value gives [0 with label, 1
     * empty]. createTitles must keep the same order so each tab names its page.
     */
    private fun createFragments(): List<Fragment> {
        val fragments: MutableList<Fragment> = ArrayList()
        if (genderPosition != 1) {
            fragments.add(StoreRankTitleContainerFragmentV2.newInstance(0, rankTitle, labelId, labelType))
            fragments.add(StoreRankTitleContainerFragmentV2.newInstance(1, "", 0, -1))
        } else {
            fragments.add(StoreRankTitleContainerFragmentV2.newInstance(1, rankTitle, labelId, labelType))
            fragments.add(StoreRankTitleContainerFragmentV2.newInstance(0, "", 0, -1))
        }
        return fragments
    }

    /**
     * Mirrors createFragments: a_00013 always pairs with the page created with 0, and a_00014 with
     * the page created with 1.
     */
    private fun createTitles(): List<String> {
        val titles: MutableList<String> = ArrayList()
        if (genderPosition == 1) {
            titles.add(getString(R.string.a_00014))
            titles.add(getString(R.string.a_00013))
        } else {
            titles.add(getString(R.string.a_00013))
            titles.add(getString(R.string.a_00014))
        }
        return titles
    }

    /**
     * The navigator adapter builds tabs from titles, so titles must match the pager pages in size
     * and order. Both getCount and the click index map straight to ViewPager positions.
     */
    private fun initMagicIndicator(titles: List<String>) {
        val commonNavigator = CommonNavigator(this)
        commonNavigator.adapter = object : CommonNavigatorAdapter() {
            override fun getCount(): Int {
                return titles.size
            }

            override fun getTitleView(context: Context, index: Int): IPagerTitleView {
                val titleView = ScaleTransitionPagerTitleView(context)
                titleView.text = titles[index]
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19f)
                titleView.normalColor = normalColor
                titleView.selectedColor = selectedColor
                titleView.typeface = Typeface.DEFAULT_BOLD
                // Tapping a tab moves the pager to the same index; the binding below then moves
                // the indicator to match.
                titleView.setOnClickListener {
                    viewPager.currentItem = index
                }
                return titleView
            }

            override fun getIndicator(context: Context): IPagerIndicator {
                val linePagerIndicator = LinePagerIndicator(context)
                // MODE_EXACTLY draws the line at lineWidth whatever the title's width.
                linePagerIndicator.mode = LinePagerIndicator.MODE_EXACTLY
                linePagerIndicator.lineHeight = lineHeight
                linePagerIndicator.lineWidth = lineWidth
                linePagerIndicator.roundRadius = roundRadius
                linePagerIndicator.startInterpolator = accelerateInterpolator
                linePagerIndicator.endInterpolator = decelerateInterpolator
                linePagerIndicator.setColors(selectedColor)
                linePagerIndicator.yOffset = yOffset
                return linePagerIndicator
            }
        }

        act_store_secondary_tl.navigator = commonNavigator

        // Forwards ViewPager scroll and selection events to the tab strip, so the line and the
        // title scaling follow swipes.
        ViewPagerHelper.bind(act_store_secondary_tl, viewPager)
    }

    override fun getLayoutId(): Int {
        return R.layout.act_store_rank_v2
    }

    companion object {
        /**
         * Kept in the companion so the title views and the indicator line share one pair of
         * colours: normal for unselected titles, and selected for the active title and the line.
         */
        private var normalColor = Color.parseColor("#333333")
        private var selectedColor = Color.parseColor("#2D97FE")
    }

    /**
     * Hands the base class the library's default presenter type; this Activity calls no presenter
     * methods.
     */
    override fun registerPresenter(): Class<out IPresenter> {
        return DefaultPresenter::class.java
    }

}
