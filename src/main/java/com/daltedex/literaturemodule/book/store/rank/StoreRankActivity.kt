/*
 * Hosts the ranking screen, made of a title bar whose back image closes the activity and a
 * TabLayout bound to a ViewPager with two StoreRankContainerFragment pages, one for gender value 0
 * and one for gender value 1. The launching intent chooses which gender page comes first and which
 * rank title each page starts on. createFragments and createTitles build their lists in the same
 * order, so each tab title lines up with its page. When the user switches pages,
 * StoreRankPageListener tells the newly selected container to refresh exposure tracking for its
 * list.
 */
package com.daltedex.literaturemodule.book.store.rank

import android.graphics.Color
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.daltedex.library.base.contract.MvpBinder as IPresenter
import com.daltedex.library.base.contract.MvpContract as IView
import com.daltedex.library.mvp.presenter.ModelBoundPresenter as BasePresenter
import com.daltedex.library.mvp.activity.BaseMvpFragmentActivity
import com.daltedex.library.utils.DimenUtil
import com.daltedex.library.view.TitleBar
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.store.rank.adapter.RankPagerAdapter
import com.daltedex.literaturemodule.utils.TabIndicatorHelper
import com.google.android.material.tabs.TabLayout

class StoreRankActivity : BaseMvpFragmentActivity<IPresenter>(), IView {

    companion object {
        /**
         * Intent extra that sets the page order: 1 puts the gender 1 page first, and any other
         * value keeps the gender 0 page first.
         */
        const val GENDER_TO_POSITION = "gender_to_position"

        /**
         * Intent extra with the rank title each page should start on; it is passed unchanged to
         * both container fragments.
         */
        const val CURRENT_RANK = "current_rank"
    }


    private var titleBar: TitleBar? = null
    private var genderPosition: Int = 0
    private var currentRank: String? = null

    override fun registerPresenter(): Class<out IPresenter>? = BasePresenter::class.java

    override fun getLayoutId() = R.layout.act_store_rank

    override fun initView() {
        // A missing extra yields -1, which createFragments and createTitles treat like 0; the 0
        // fallback applies only when there is no intent at all.
        genderPosition = intent?.getIntExtra(GENDER_TO_POSITION, -1) ?: 0
        currentRank = intent?.getStringExtra(CURRENT_RANK)
        titleBar = findViewById<TitleBar>(R.id.titlebarWhite)
        titleBar?.apply {
            setTitle("排行榜")
            setLeftImageVisible(true)
            setUpLeftImage(object : TitleBar.OnLeftImageClickListener {
                override fun onClick(): Boolean {
                    finish()
                    return false
                }
            })
        }

        val act_store_rank_tab = findViewById<TabLayout>(R.id.act_store_rank_tab)
        setupIndicator(act_store_rank_tab)
        val act_store_rank_viewpager = findViewById<ViewPager>(R.id.act_store_rank_viewpager)
        val pagerAdapter = RankPagerAdapter(supportFragmentManager)
        // Binding the tabs before the adapter is assigned still works, because setupWithViewPager
        // follows later adapter changes on the pager, so the tabs are built from the adapter set
        // next.
        act_store_rank_tab.setupWithViewPager(act_store_rank_viewpager)
        act_store_rank_viewpager.adapter = pagerAdapter
        pagerAdapter.setData(createFragments(), createTitles())
        act_store_rank_viewpager.addOnPageChangeListener(StoreRankPageListener(pagerAdapter))
    }

    private fun setupIndicator(layout: TabLayout) {
        TabIndicatorHelper.TabIndicatorBuilder(layout).apply {
            setIndicatorColor(Color.parseColor("#2d97fe"))
            setIndicatorHeight(DimenUtil.dp2px(2.5F))
            setIndicatorWidth(DimenUtil.dp2px(16F))
            setIndicatorDrawable(R.drawable.shape_indicator_tablayout)
            setNormalTextColor(Color.parseColor("#282828"))
            setSelectedTextColor(Color.parseColor("#2d97fe"))
            setIndicatorEnabled(true)
        }.build()
    }

    private fun createFragments(): List<Fragment> {
        val list = ArrayList<Fragment>()
        // Example: genderPosition 1 gives pages [gender 1, gender 0], while 0 or -1 gives [gender
        // 0, gender 1]; createTitles must keep the same order or the tab labels will name the
        // wrong page.
        when (genderPosition) {
            1 -> {
                list.add(StoreRankContainerFragment.newInstance(1, currentRank))
                list.add(StoreRankContainerFragment.newInstance(0, currentRank))
            }
            else -> {
                list.add(StoreRankContainerFragment.newInstance(0, currentRank))
                list.add(StoreRankContainerFragment.newInstance(1, currentRank))
            }
        }
        return list
    }


    private fun createTitles(): List<String> {
        val list = ArrayList<String>()
        when (genderPosition) {
            1 -> {
                list.add(getString(R.string.a_00014))
                list.add(getString(R.string.a_00013))
            }
            else -> {
                list.add(getString(R.string.a_00013))
                list.add(getString(R.string.a_00014))
            }
        }
        return list
    }


    /**
     * Only onPageSelected does anything: it refreshes exposure tracking of the newly shown page
     * through StoreRankContainerFragment.refreshRankList, and it ignores adapter items of any
     * other type.
     */
    class StoreRankPageListener(private val adapter: RankPagerAdapter) : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) {
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        }

        override fun onPageSelected(position: Int) {
            val fragment = this.adapter.getItem(position)
            if (fragment is StoreRankContainerFragment) {
                fragment.refreshRankList()
            }
        }
    }

}
