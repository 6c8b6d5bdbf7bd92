/*
 * Shows two category pages in a ViewPager with a MagicIndicator tab strip above it, set up from
 * the launch arguments that initArguments reads. setupFragments builds both CategoryFragment pages
 * and passes tag and entrance only to the page whose index equals gender. It then hands the pages
 * to the pager adapter, and initTabs binds the tab strip to the pager. The page to show is chosen
 * after layout and again each time this fragment becomes visible: a pending tab from
 * StoreSecondaryFooterView comes first, then the passed gender, then the user's gender.
 * currentFragment tracks the shown page, so resume, unhide and page changes each call its
 * onPageShown.
 */
package com.daltedex.literaturemodule.book.category

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import androidx.viewpager.widget.ViewPager
import com.cloud.noveltracer.NtuEntrance
import com.cloud.noveltracer.NtuLayout
import com.cloud.noveltracer.NtuModelBuilder
import com.daltedex.dialer.base.account.user.UserInfoManager
import com.daltedex.dialer.base.baseutil.AppUtils
import com.daltedex.library.core2.GlobalConfig
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.base.contract.MvpBinder
import com.daltedex.library.base.contract.MvpContract
import com.daltedex.library.mvp.fragment.BaseMvpFragment
import com.daltedex.library.mvp.presenter.ModelBoundPresenter
import com.daltedex.library.utils.StatusBarUtil
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.category.adapter.CategoryPagerAdapter
import com.daltedex.literaturemodule.book.read.readerpage.ReaderEventTracker
import com.daltedex.literaturemodule.book.store.v2.view.StoreSecondaryFooterView
import com.daltedex.literaturemodule.commercial.util.CommercialUtil
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.search.bean.CategoryEntrance
import com.daltedex.literaturemodule.view.ScaleTransitionPagerTitleView
import kotlinx.android.synthetic.main.frag_category_container_layout.*
import net.lucode.hackware.magicindicator.MagicIndicator
import net.lucode.hackware.magicindicator.ViewPagerHelper
import net.lucode.hackware.magicindicator.buildins.UIUtil
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator

class CategoryContainerFragment : BaseMvpFragment<MvpBinder>(), MvpContract {
    private var adapter: CategoryPagerAdapter? = null
    /**
     * The navigator takes its tab count from this list, so it must have as many entries as
     * fragments has pages.
     */
    private val tabTitles = listOf("男生", "女生")
    /**
     * Filled once by setupFragments; list indexes equal pager positions, which lets onPageSelected
     * read fragments[position] directly.
     */
    private val fragments: ArrayList<CategoryFragment> = arrayListOf()
    private var currentFragment: CategoryFragment? = null

    private var tag: Int = -1
    /**
     * -1 means no gender was passed. 0 or 1 picks the starting page and also turns on back-button
     * mode in setupFragments.
     */
    private var gender: Int = -1
    private var entrance: CategoryEntrance? = null
    /**
     * initArguments overwrites this. Because create always stores from, with "" as its default, a
     * fragment made by create without a from value ends up with "" rather than "search".
     */
    private var from = "search"
    override fun getPresenterClass() = ModelBoundPresenter::class.java

    override fun getLayoutId() = R.layout.frag_category_container_layout

    /**
     * The adapter must be attached before setupFragments runs, because setupFragments passes the
     * page list to it through updateBooks.
     */
    override fun initViews() {
        //为状态栏留出顶部空间
        root_view.setPadding(
            root_view.paddingLeft,
            StatusBarUtil.getStatusBarHeight(root_view.context),
            root_view.paddingRight,
            root_view.paddingBottom
        )
        iv_search.setOnClickListener(this)
        // childFragmentManager makes the page fragments children of this fragment, so they follow
        // its lifecycle.
        adapter = CategoryPagerAdapter(childFragmentManager)
        view_pager?.adapter = adapter
        // A limit of 3 is more than the two pages, so swiping between tabs never destroys either
        // page.
        view_pager?.offscreenPageLimit = 3
        view_pager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                currentFragment = fragments[position]
                currentFragment?.onPageShown()
            }
        })
        activity?.let { StatusBarUtil.applyStatusBarStyle(it) }
        setupFragments()

        // The reading-content event is reported only when the global filter flag is on.
        if (GlobalConfig.instance.isFilterEnabled()) {
            ReaderEventTracker.getInstance().readContentListener("AppDeepLink", "MainActivity", "showContent")
        }
    }

    /**
     * Runs each time the fragment becomes visible. It reports the show event and selects the page
     * again, so a tab requested from StoreSecondaryFooterView while hidden takes effect on return.
     */
    override fun onVisibilityChanged(visible: Boolean) {
        super.onVisibilityChanged(visible)
        if (visible) {
            EventReporter.reportValue("path_kernel", "key_kernel", "show_sort")
            // currentItem is set only while the fragment is attached.
            if (isAdded()) {
                if (StoreSecondaryFooterView.pendingTab == StoreSecondaryFooterView.ChangeToTab.NONE) {
                    // For example, with gender -1 and a user gender of 1, the second page is
                    // selected.
                    view_pager?.currentItem = if (gender == -1) UserInfoManager.getGender() else gender
                } else {
                    view_pager?.currentItem = StoreSecondaryFooterView.pendingTab.gender
                }
            }
            activity?.let { StatusBarUtil.applyStatusBarStyle(it) }
        }
    }

    private fun setupFragments() {
        tab_layout?.visibility = View.VISIBLE
        view_pager?.visibility = View.VISIBLE
        // For gender 0, the first page gets tag and entrance and the second page is plain. Gender
        // 1 is the mirror case. Either way the search icon is hidden, and back closes the host
        // activity.
        when (gender) {
            0 -> {
                iv_search.visibility = View.GONE
                act_back.visibility = View.VISIBLE
                act_back.setOnClickListener {
                    activity?.finish()
                }
                fragments.add(CategoryFragment.newInstance(0, tag, entrance, from))
                fragments.add(CategoryFragment.newInstance(1, from = from))
            }
            1 -> {
                iv_search.visibility = View.GONE
                act_back.visibility = View.VISIBLE
                act_back.setOnClickListener {
                    activity?.finish()
                }
                fragments.add(CategoryFragment.newInstance(0, from = from))
                fragments.add(CategoryFragment.newInstance(1, tag, entrance, from = from))
            }
            else -> {
                EventReporter.reportValue("path_new_sort", "key_search_show", "show")
                fragments.add(CategoryFragment.newInstance(0, from = from))
                fragments.add(CategoryFragment.newInstance(1, from = from))
            }
        }
        adapter?.updateBooks(fragments)
        // ViewPager calls onPageSelected only when the position changes. Setting the first page
        // here keeps currentFragment correct when the posted selection below stays on page 0.
        currentFragment = fragments[0]
        initTabs()
        // 底部栏指定了Tab时优先切换过去，否则按传入的性别或用户性别选择
        view_pager?.post {
            when {
                StoreSecondaryFooterView.pendingTab == StoreSecondaryFooterView.ChangeToTab.NONE -> {
                    if (gender == -1) {
                        view_pager?.currentItem = UserInfoManager.getGender()
                    } else {
                        view_pager?.currentItem = gender
                    }
                }
                else -> {
                    view_pager?.currentItem = StoreSecondaryFooterView.pendingTab.gender
                }
            }
        }
    }

    /**
     * Builds the tab strip. Each title view and the indicator line come from the navigator
     * adapter, and ViewPagerHelper keeps them in step with swipes.
     */
    private fun initTabs() {
        val commonNavigator = CommonNavigator(activity)
        commonNavigator.adapter = object : CommonNavigatorAdapter() {

            override fun getCount(): Int {
                return tabTitles.size
            }

            override fun getTitleView(context: Context, index: Int): IPagerTitleView {
                val title = ScaleTransitionPagerTitleView(context)
                // The normal and selected colours are the same, so colour alone never marks the
                // selected tab.
                title.normalColor = Color.parseColor("#1A1A1A")
                title.selectedColor = Color.parseColor("#1A1A1A")
                title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19f)
                title.text = tabTitles[index]
                title.typeface = Typeface.DEFAULT_BOLD
                title.setOnClickListener(object :View.OnClickListener{
                    override fun onClick(v: View?) {
                        // The pager is looked up through the fragment's root view. Clicking a tab
                        // moves the pager to that tab's index, which fires onPageSelected.
                        view?.findViewById<ViewPager>(R.id.view_pager)?.currentItem = index
                    }
                })
                return title
            }

            override fun getIndicator(context: Context): IPagerIndicator {
                val indicator = LinePagerIndicator(context)
                // MODE_EXACTLY draws the line at the fixed lineWidth of 16dp instead of stretching
                // it to the title's width.
                indicator.mode = LinePagerIndicator.MODE_EXACTLY
                indicator.lineWidth =UIUtil.dip2px(context, 16.0).toFloat()
                indicator.lineHeight = UIUtil.dip2px(context, 3.0).toFloat()
                indicator.roundRadius = UIUtil.dip2px(context, 2.0).toFloat()
                indicator.setColors(Color.parseColor("#1A1A1A"))
                indicator.yOffset = UIUtil.dip2px(context, 8.0).toFloat()
                indicator.startInterpolator = AccelerateInterpolator()
                indicator.endInterpolator = DecelerateInterpolator(2.0f)
                return indicator
            }
        }
        view?.findViewById<MagicIndicator>(R.id.tab_layout)?.navigator = commonNavigator

        // Forwards the pager's scroll and selection events to the indicator, so the line and the
        // titles follow swipes.
        ViewPagerHelper.bind(view?.findViewById(R.id.tab_layout), view?.findViewById(R.id.view_pager))
    }

    /**
     * Lets the host read which page is shown, for example to act on the visible category.
     */
    fun getCurrentFragment(): CategoryFragment? = currentFragment

    /**
     * Covers show and hide transactions: the page on screen gets onPageShown again when this
     * fragment is shown.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            currentFragment?.onPageShown()
        }
    }

    override fun onResume() {
        super.onResume()
        currentFragment?.onPageShown()
    }

    /**
     * Lets callers replace the tracked page. The next resume, unhide or page change calls
     * onPageShown on whatever is stored here.
     */
    fun setCurrentFragment(currentFragment: CategoryFragment) {
        this.currentFragment = currentFragment
    }

    /**
     * Receives clicks from the listener set on iv_search in initViews.
     */
    override fun handleClick(v: View) {
        when (v.id) {
            R.id.iv_search -> {
                EventReporter.reportValue("path_new_sort", "key_search_click", "click")//启动搜索当前Tab页
                // The search referrer depends on the page being viewed when the icon is tapped.
                when (view_pager.currentItem) {
                    2 -> {
                        // Position 2 builds its referrer from the commercial prefix joined with a
                        // fixed code.
                        val ntuModel =
                            NtuModelBuilder.createFromQuery(CommercialUtil.getNtuPrefix(AppUtils.getAppContext()) + "02905000")
                                .build()
                        ActivityLauncher.startSearch(v.context, source = "category", referrer = ntuModel.ntu)
                    }
                    else -> {
                        // Page 0 uses the CATEGORY_MALE entrance and any other position uses
                        // CATEGORY_FEMALE, both with the SEARCH_BOX layout.
                        val ntu = if (view_pager.currentItem == 0) {
                            NtuModelBuilder.create(
                                NtuEntrance.CATEGORY_MALE,
                                NtuLayout.SEARCH_BOX
                            ).build().ntu
                        } else {
                            NtuModelBuilder.create(
                                NtuEntrance.CATEGORY_FEMALE,
                                NtuLayout.SEARCH_BOX
                            ).build().ntu
                        }
                        ActivityLauncher.startSearch(v.context, source = "category", referrer = ntu)
                    }
                }
            }
        }
    }

    companion object {
        private const val BUNDLE_TAG = "bundle_tag"
        private const val BUNDLE_GENDER = "bundle_gender"
        private const val BUNDLE_ENTRANCE_TAG = "bundle_entrance_tag"
        private const val BUNDLE_FROM = "bundle_from"

        /**
         * Packs the launch values into arguments for initArguments to read back. tag and entrance
         * are stored only when they are not null, so a missing tag reads back as -1 and a missing
         * entrance as null.
         */
        fun create(
            tag: Int? = null,
            gender: Int = -1,
            entrance: CategoryEntrance? = null,
            from: String = ""
        ): CategoryContainerFragment {
            return CategoryContainerFragment().apply {
                arguments = Bundle().apply {
                    tag?.let { putInt(BUNDLE_TAG, it) }
                    putInt(BUNDLE_GENDER, gender)
                    putString(BUNDLE_FROM, from)
                    entrance?.let { putParcelable(BUNDLE_ENTRANCE_TAG, it) }
                }
            }
        }
    }

    /**
     * Reads from the fragment's own arguments rather than the bundle parameter. Defaults apply
     * only when a key is absent: -1 for tag and gender, "search" for from.
     */
    override fun initArguments(bundle: Bundle?) {
        super.initArguments(bundle)
        arguments?.let {
            tag = it.getInt(BUNDLE_TAG, -1)
            gender = it.getInt(BUNDLE_GENDER, -1)
            from = it.getString(BUNDLE_FROM, "search")
            entrance = it.getParcelable<CategoryEntrance>(BUNDLE_ENTRANCE_TAG)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
