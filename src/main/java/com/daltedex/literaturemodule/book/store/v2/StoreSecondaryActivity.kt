/*
 * Shows a ranked book list split into tabs, one per bar returned with the data. initViews reads
 * gender and kind from the launching intent and asks the presenter for books, while initData
 * builds the pager adapter over the fragmentCache map that this activity fills. The presenter
 * answers through showSecondaryBooks, which rebuilds the tab strip and creates one fragment per
 * bar, or through showSecondaryEmpty, which overlays an error page. onPageResumed repeats the
 * first request.
 */
package com.daltedex.literaturemodule.book.store.v2

import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.daltedex.library.bean.H5BookStoreRank
import com.daltedex.library.mvp.activity.BaseMvpFragmentActivity
import com.daltedex.library.utils.ResUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.store.v2.adapter.StoreSecondaryPagerAdapter
import com.daltedex.literaturemodule.book.store.v2.contract.StoreSecondaryCallback
import com.daltedex.literaturemodule.book.store.v2.contract.StoreSecondaryView
import com.daltedex.literaturemodule.book.store.v2.data.Bar
import com.daltedex.literaturemodule.book.store.v2.data.StoreSecondaryEntity
import com.daltedex.literaturemodule.book.store.v2.presenter.StoreOuterPresenter
import com.daltedex.literaturemodule.global.base.page.ErrorFragment
import com.daltedex.literaturemodule.global.base.page.PageListener
import com.daltedex.literaturemodule.utils.FragmentUtils
import com.daltedex.literaturemodule.view.ScaleTransitionPagerTitleView
import java.lang.ref.SoftReference
import kotlinx.android.synthetic.main.act_store_secondary.*
import net.lucode.hackware.magicindicator.ViewPagerHelper
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator
import net.lucode.hackware.magicindicator.e.b_2

class StoreSecondaryActivity : BaseMvpFragmentActivity<StoreSecondaryCallback>(), StoreSecondaryView, PageListener {

    private var moreBookSize = 0
    private var pagerAdapter: StoreSecondaryPagerAdapter? = null
    private var gender = 0


    /**
     * Computed on first use from the activity. The indicator built in setupIndicator reads it
     * together with lineHeight, lineWidth and yOffset.
     */
    private val roundRadius: Float by lazy {
        b_2.a(this, 1.5).toFloat()
    }
    private var lastNtu: String? = null
    private val accelerateInterpolator = AccelerateInterpolator()
    private val decelerateInterpolator = DecelerateInterpolator(2.0f)
    /**
     * Keyed by bar gender. The pager adapter gets this same map in setupViewPager, so fragments
     * that initFragments puts here are the ones it can show. Soft references let the system
     * reclaim an entry under memory pressure.
     */
    private val fragmentCache = HashMap<Int, SoftReference<StoreSecondaryFragment>>()
    private val bars = mutableListOf<Bar>()
    private var kind = "new_book"

    /**
     * Expects a non-empty list, since updateBars has already read entities[0]. The last entity is
     * dropped, and only the bar with selected == 1 gets the rest along with lastNtu and
     * moreBookSize. Every other bar gets null and 0, so its fragment loads its own data. A later
     * bar with the same gender replaces the earlier cache entry. Example: for genders 1 and 2
     * where the second bar is selected, selectIndex is 1 and only fragment 2 carries entities.
     * With no selected bar the pager goes to page 0, and with several the last one wins.
     */
    private fun initFragments(entities: List<StoreSecondaryEntity>) {
        val newEntities = entities.take(entities.size - 1)
        val genders = mutableListOf<Int>()
        // Nothing is built until updateBars has stored at least one bar. Bars kept from an earlier
        // response are reused when the new one carries none.
        if (bars.isNotEmpty()) {
            val pager = act_store_secondary_vp
            var selectIndex = 0
            bars.forEachIndexed { index: Int, bar: Bar ->
                genders.add(bar.gender)
                if (bar.selected == 1) {
                    selectIndex = index
                    fragmentCache.put(bar.gender, SoftReference(StoreSecondaryFragment.newInstance(bar.gender, kind, newEntities, lastNtu, moreBookSize)))
                } else {
                    fragmentCache.put(bar.gender, SoftReference(StoreSecondaryFragment.newInstance(bar.gender, kind, null, null, 0)))
                }
            }
            pagerAdapter?.setGenders(genders)
            pager.currentItem = selectIndex
        }

    }

    /**
     * Bars come only from the first entity. When it has none, the previous bars and tab strip stay
     * as they were.
     */
    private fun updateBars(entities: List<StoreSecondaryEntity>) {
        val newBars = entities[0].bars
        if (newBars != null) {
            bars.clear()
            bars.addAll(newBars)
            setupIndicator(newBars)
        }
    }

    /**
     * Titles read the parameter list, so later clears of the bars field leave them unchanged.
     * Tapping a title moves the pager, and ViewPagerHelper.bind feeds the pager's scroll events
     * back to the strip.
     */
    private fun setupIndicator(bars: List<Bar>) {
        val navigator = CommonNavigator(this)
        navigator.adapter = object : CommonNavigatorAdapter() {
            override fun getCount(): Int {
                return bars.size
            }

            override fun getTitleView(context: Context, index: Int): IPagerTitleView {
                val itemView = ScaleTransitionPagerTitleView(context)
                itemView.text = bars[index].title
                itemView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19.0f)
                itemView.normalColor = normalColor
                itemView.selectedColor = selectedColor
                itemView.typeface = Typeface.DEFAULT_BOLD
                itemView.setOnClickListener {
                    act_store_secondary_vp.currentItem = index
                }
                return itemView
            }

            override fun getIndicator(context: Context): IPagerIndicator {
                val indicator = LinePagerIndicator(context)
                indicator.mode = 2
                indicator.lineHeight = lineHeight
                indicator.lineWidth = lineWidth
                indicator.setRoundRadius(roundRadius)
                indicator.setStartInterpolator(accelerateInterpolator)
                indicator.setEndInterpolator(decelerateInterpolator)
                indicator.setColors(selectedColor)
                indicator.yOffset = yOffset
                return indicator
            }
        }
        act_store_secondary_tl.navigator = navigator
        ViewPagerHelper.bind(act_store_secondary_tl, act_store_secondary_vp)
    }


    /**
     * Must run before showSecondaryBooks, because initFragments reaches the adapter through
     * pagerAdapter and skips it while that is null.
     */
    private fun setupViewPager() {
        val activityManager = this.supportFragmentManager
        val adapter = StoreSecondaryPagerAdapter(activityManager, fragmentCache, kind)
        pagerAdapter = adapter
        act_store_secondary_vp.adapter = adapter
    }

    override fun getPresenterClass(): Class<out StoreSecondaryCallback> {
        return StoreOuterPresenter::class.java
    }

    override fun getLayoutResId(): Int {
        return R.layout.act_store_secondary
    }

    override fun initViews() {
        // A missing extra keeps gender 0 and kind "new_book". A present extra with a null kind
        // uses the fallback literal.
        val h5BookStoreRank: H5BookStoreRank? = intent.getParcelableExtra("gender_extra")
        if (h5BookStoreRank != null) {
            gender = h5BookStoreRank.gender
            kind = h5BookStoreRank.kind ?: "新书榜"
        }
        showLoading()
        presenter?.onSecondaryChanged(gender, kind)
    }


    override fun initData() {
        super.initData()
        findViewById<ImageView>(R.id.title_bar_title_left_iv).setOnClickListener {
            finish()
        }
        setupViewPager()
    }

    override fun onPageResumed() {
        showLoading()
        presenter?.onSecondaryChanged(gender, kind)
    }

    /**
     * lastNtu and moreBookSize are stored before initFragments passes them on, and updateBars runs
     * first so that the fragments follow the new bars.
     */
    override fun showSecondaryBooks(entities: List<StoreSecondaryEntity>, lastNtu: String?, moreBookSize: Int) {
        frag_container.visibility = View.GONE
        this.lastNtu = lastNtu
        this.moreBookSize = moreBookSize
        dismissLoading()
        updateBars(entities)
        initFragments(entities)
    }

    override fun showSecondaryEmpty() {
        dismissLoading()
        frag_container.visibility = View.VISIBLE
        showFragment(ErrorFragment.newInstance(this))
    }

    private fun showFragment(fragment: Fragment) {
        FragmentUtils.replaceFragment(this.supportFragmentManager, R.id.frag_container, fragment)
    }

    companion object {
        /**
         * Both colors resolve the same resource once and are shared by every instance, so a
         * title's color does not change with selection.
         */
        private var selectedColor = ResUtils.getColor(R.color.color_content_first_level)
        private var normalColor = ResUtils.getColor(R.color.color_content_first_level)
    }

    private val lineHeight: Float by lazy {
        b_2.a(this, 3.0).toFloat()
    }
    private val lineWidth: Float by lazy {
        b_2.a(this, 16.0).toFloat()
    }
    private val yOffset: Float by lazy {
        b_2.a(this, 7.0).toFloat()
    }
}
