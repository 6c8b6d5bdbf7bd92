/*
 * Hosts the book-store screen: a tab strip over a ViewPager2 with two fixed channels, whose pages
 * are loaded through StorePresenter and swapped for an error page on failure. initAdapter attaches
 * the pager and calls isLauncherTabEnabled, which picks a channel from the user's gender and asks
 * the presenter for data. A successful result arrives in showCityBooks, which builds the
 * navigator, passes the data to the pager adapter and selects the matching tab; onCityRefresh
 * closes tracking and shows the error page instead. currentChannelId, pendingTabIndex and
 * isVisibleToUser are shared by the lifecycle callbacks, the tab clicks and the channel LiveData
 * observer. Channel switches requested while the screen is not visible are stored and applied on
 * onResume or when the fragment is unhidden.
 */
package com.daltedex.literaturemodule.book.store.v2

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.viewpager2.widget.ViewPager2
import com.cloud.noveltracer.NtuEntrance
import com.cloud.noveltracer.NtuLayout
import com.cloud.noveltracer.NtuModelBuilder
import com.daltedex.dialer.base.account.user.UserInfoManager
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.core2.GlobalConfig
import com.daltedex.library.utils.ActiveDayTracker
import com.daltedex.library.utils.DensityUtils
import com.daltedex.library.utils.LanguageManager
import com.daltedex.library.utils.PrefsManager
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.StatusBarUtil
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.track.PageTracker
import com.daltedex.literaturemodule.aop.model.EventParams
import com.daltedex.literaturemodule.aop.model.appendDataLoadType
import com.daltedex.literaturemodule.aop.model.appendDefaultTab
import com.daltedex.literaturemodule.book.read.readerpage.ReaderEventTracker
import com.daltedex.literaturemodule.book.shelf.ContinueReadingHelper
import com.daltedex.literaturemodule.book.store.StoreBaseFragment
import com.daltedex.literaturemodule.book.store.v2.adapter.ChannelPagerAdapter
import com.daltedex.literaturemodule.book.store.v2.contract.BookCityCallback
import com.daltedex.literaturemodule.book.store.v2.contract.BookCityView
import com.daltedex.literaturemodule.book.store.v2.data.BookCityEntity
import com.daltedex.literaturemodule.book.store.v2.data.Channel
import com.daltedex.literaturemodule.book.store.v2.presenter.StorePresenter
import com.daltedex.literaturemodule.book.store.v2.view.StoreTabTitleView
import com.daltedex.literaturemodule.book.store.v3.view.StoreTabV3ImageView
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.global.base.page.ErrorFragment
import com.daltedex.literaturemodule.global.base.page.PageListener
import com.daltedex.literaturemodule.utils.DoubleClickChecker
import com.daltedex.literaturemodule.utils.FragmentUtils
import kotlinx.android.synthetic.main.frag_store_container_v2.*
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView
import net.lucode.hackware.magicindicator.e.b_2

/**
 * Serves as the BookCityView that receives load results and as a PageListener, whose onPageResumed
 * clears the error state and starts the load again.
 */
class StoreFragmentV2 : StoreBaseFragment<BookCityCallback>(), BookCityView,
    PageListener {
    companion object {
        /**
         * Shared by every instance because it lives in the companion object, so any caller can
         * post a channel id to switch tabs; each instance observes it from updatePushView.
         */
        private val channelIdLiveData = MutableLiveData<Int>()
        fun getChannelLiveData(): MutableLiveData<Int> = channelIdLiveData
    }

    /**
     * The order of this list sets each channel's pager position (102 at index 0, 103 at index 1);
     * pendingTabIndex and onPageSelected index into it.
     */
    private lateinit var channels: List<Channel>
    /**
     * Lazy so that context is read on first use, after the fragment is attached, rather than
     * during construction when it is still null.
     */
    private val mTabTextPaddingExp by lazy { b_2.a(context, 10.0) }
    private val mLineHeight by lazy { b_2.a(context, 3.0).toFloat() }
    private val mLineWidth by lazy { b_2.a(context, 15.0).toFloat() }
    private val mYOffset by lazy { b_2.a(context, 6.5).toFloat() }
    private val mRoundRadius by lazy { b_2.a(context, 1.5).toFloat() }
    private val ACCELERATE_INTER = AccelerateInterpolator()
    private val DECELERATE_INTER = DecelerateInterpolator(2f)
    /**
     * -1 means no deferred switch; any other value is an index into channels to select once the
     * screen is visible.
     */
    private var pendingTabIndex = -1
    /**
     * -1 means no channel chosen yet, in which case populateTabs falls back to the first channel.
     */
    private var currentChannelId = -1
    /**
     * Set true in onResume when not hidden and on unhide; cleared on pause and on hide.
     */
    private var isVisibleToUser = false
    private var pagerAdapter: ChannelPagerAdapter? = null

    init {
        // Titles come from string resources, so they follow the current locale when the fragment
        // is created.
        channels = listOf(
            Channel(
                102,
                0, 0, ResUtils.getString(R.string.joy_interest_008)
            ),
            Channel(
                103,
                1, 0, ResUtils.getString(R.string.joy_interest_009)
            )
        )
    }

    /**
     * Failure path, the counterpart of showCityBooks: closes the API track as failed, then the
     * page track after the error page is shown.
     */
    override fun onCityRefresh() {
        PageTracker.endApiTrack("book_store", false)
        dismissLoading()
        showError()
        PageTracker.endPageTrack("book_store")
    }

    /**
     * 切换到指定频道，不可见时先记下位置
     */
    private val channelIdObserver = Observer<Int?> {
        // Only an id found in channels has an effect; null or unknown ids are ignored. For
        // example, posting 103 while hidden sets pendingTabIndex to 1, and page 1 is selected
        // later by onResume or onHiddenChanged(false).
        for ((i, channel) in channels.withIndex()) {
            val id = channel.id
            if (it != null && id == it) {
                if (isVisibleToUser) {
                    currentChannelId = it
                    viewPager2.setCurrentItem(i)
                    pendingTabIndex = -1
                } else {
                    pendingTabIndex = i
                }
            }
        }
    }

    override fun getPresenterClass(): Class<out BookCityCallback> {
        return StorePresenter::class.java
    }

    override fun getLayoutRes(): Int {
        return R.layout.frag_store_container_v2
    }

    override fun initAdapter() {
        pagerAdapter = ChannelPagerAdapter(this)
        // Keeps up to four pages on each side of the current one alive, so with two channels both
        // pages stay created.
        viewPager2.offscreenPageLimit = 4
        viewPager2.adapter = pagerAdapter
        // Runs after the adapter is set, so the updateData call made when the data arrives has an
        // adapter to receive it.
        isLauncherTabEnabled()
        updatePushView()
    }

    override fun initViews() {
        val isDefaultTab = arguments?.getBoolean("IS_DEFAULT_TAB")
        // A missing argument or false gives 0, so only an explicit true is tracked as the default
        // tab.
        val defaultTab = if (isDefaultTab == true) 1 else 0
        val eventParams = EventParams().apply {
            appendDefaultTab(defaultTab)
            appendDataLoadType("online")
        }
        PageTracker.startPageTrack("book_store", eventParams)
        // The height is added to the top background and used as its top padding, so the header
        // content sits below the transparent status bar.
        val statusBarHeight = StatusBarUtil.getStatusBarHeight(requireContext())
        (view_top_bg.layoutParams as ConstraintLayout.LayoutParams).height += statusBarHeight
        view_top_bg.setPadding(0, statusBarHeight, 0, 0)
        
        val dayActive = ActiveDayTracker.getDaysSinceFirstActive()
        // Users active for one day or less get a 100dp end margin on the tab row; later users get
        // none. Nothing changes if ll_tab is null or its params are not margin params.
        if (dayActive <= 1) {
            (ll_tab as LinearLayout?)?.layoutParams?.let {
                (it as? ViewGroup.MarginLayoutParams)?.marginEnd = DensityUtils.dpToPx(100f)
            }
        } else {
            (ll_tab as LinearLayout?)?.layoutParams?.let {
                (it as? ViewGroup.MarginLayoutParams)?.marginEnd = DensityUtils.dpToPx(0f)
            }
        }
        iv_search.setOnClickListener(SearchClickListener)
        activity?.let {
            StatusBarUtil.setStatusBarTransparent(it)
        }
    }

    override fun onVisibilityChanged(visible: Boolean) {
        super.onVisibilityChanged(visible)
        // The early returns leave the whole method, so when there is no adapter or no page at the
        // current position, the status-bar update and the show events below are also skipped.
        if (visible && !isHidden && isAdded && !StoreBaseFragment.isSkipRefresh()) {
            pagerAdapter ?: return
            (pagerAdapter!!.getFragmentAt(viewPager2.currentItem) ?: return).scrollToTopOrRefresh()
        }

        if (visible) {
            activity?.let {
                StatusBarUtil.setStatusBarTransparent(it)
            }
            EventReporter.reportValue("path_book_city", "key_bookstore_show", "show")
            EventReporter.reportValue("path_kernel", "key_kernel", "show_store")
        }
    }

    override fun getTicketContainer(): ViewGroup? = root_view

    override fun onDestroy() {
        super.onDestroy()
        // The observer was added with observeForever and is not tied to a lifecycle, so it stays
        // registered until it is removed here.
        channelIdLiveData.removeObserver(channelIdObserver)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            isVisibleToUser = false
        } else {
            isVisibleToUser = true
            // Applies a deferred channel switch only when the pager is not already on that page,
            // then clears it.
            if (pendingTabIndex != -1 && viewPager2.currentItem != pendingTabIndex) {
                currentChannelId = channels[pendingTabIndex].id
                viewPager2.setCurrentItem(pendingTabIndex)
                pendingTabIndex = -1
            }
            ContinueReadingHelper.fetchOnlineRecords(this)
            // Only the page currently shown has its layout manager resumed.
            pagerAdapter?.getFragmentAt(viewPager2.currentItem)?.resumeLayoutManager()
        }
    }

    override fun onPause() {
        super.onPause()
        isVisibleToUser = false
    }

    override fun onResume() {
        super.onResume()
        if (!isHidden) {
            isVisibleToUser = true
        }
        // Unlike the visibility flag above, this deferred switch is not gated on isHidden, so it
        // is applied on resume even while the fragment is hidden.
        if (pendingTabIndex != -1 && viewPager2.currentItem != pendingTabIndex) {
            currentChannelId = channels[pendingTabIndex].id
            viewPager2.setCurrentItem(pendingTabIndex)
            pendingTabIndex = -1
        }
    }

    override fun onPageResumed() {
        // Retry entry point: hides both layouts, then isLauncherTabEnabled shows loading and
        // requests the data again.
        error_layout.visibility = View.GONE
        group_header.visibility = View.GONE
        isLauncherTabEnabled()
    }

    override fun setAutoLoadEnabled(enabled: Boolean) {
        super.setAutoLoadEnabled(enabled)
        // Without an attached view, viewPager2 cannot be read, so forwarding to the current page
        // stops here.
        if (!isAdded) return
        pagerAdapter?.getFragmentAt(viewPager2.currentItem)?.setAutoLoadEnabled(enabled)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun showCityBooks(datas: List<BookCityEntity>, isRefresh: Boolean, flow: String?) {
        PageTracker.endApiTrack("book_store", true)
        dismissLoading()
        error_layout.visibility = View.GONE
        onDataReady(datas, isRefresh, flow)
        // Reports the extra content event only when the global filter flag is on.
        if (GlobalConfig.instance.isFilterEnabled()) {
            ReaderEventTracker.getInstance().track(
                "AppDeepLink",
                "MainActivity",
                "showContent"
            )
        }
    }

    /**
     * 默认显示首个男频/女频tab
     */
    private fun isLauncherTabEnabled() {
        showLoading()
        // Resets the stored pager index of both channels to 0 before every load.
        PrefsManager.getInstance().putInt("ViewPagerIndex102", 0)
        PrefsManager.getInstance().putInt("ViewPagerIndex103", 0)
        // Gender 0 selects 102 and anything else 103, overwriting any earlier tab choice, so every
        // load starts on the gender channel.
        currentChannelId = if (UserInfoManager.getGender() == 0) {
            102
        } else {
            103
        }
        presenter?.onCityTabSelected(1, currentChannelId)
    }

    private fun initTabs(data: List<BookCityEntity>) {
        // The navigator is rebuilt from the fixed channel list on every data arrival; the entity
        // list itself is not read.
        setupNavigator(channels)
    }

    private fun setupNavigator(tabs: List<Channel>) {
        val commonNavigator: CommonNavigator = CustomCommonNavigator(activity)
        commonNavigator.adapter = object : CommonNavigatorAdapter() {
            private val indicatorColor = Color.parseColor("#FFE829")
            private val tabNormalColor = Color.parseColor("#999999")
            private val tabSelectedColor = Color.parseColor("#1A1A1A")

            override fun getCount(): Int {
                return tabs.size
            }

            override fun getIndicator(context: Context): IPagerIndicator? = null

            override fun getTitleView(context: Context, index: Int): IPagerTitleView {
                val view: IPagerTitleView
                // Channel 108 gets an image tab unless the language is English or Spanish; because
                // channels holds only 102 and 103, every tab here uses the text branch.
                if (tabs.size > index && tabs[index].id==108 && !LanguageManager.isEnglishOrSpanish()) {
                    view = StoreTabV3ImageView(context).apply {
                        setOnClickListener {
                            // A second click within 500 ms is ignored, so repeated taps do not
                            // trigger another page switch.
                            if (DoubleClickChecker.isDoubleClick(500L, it)) return@setOnClickListener
                            viewPager2.setCurrentItem(index)
                            tabs.forEachIndexed { i, tab ->
                                if (index == i) {
                                    currentChannelId = tab.id
                                }
                            }
                        }
                    }
                } else {
                    view = StoreTabTitleView(context).apply {
                        setText(tabs[index].title)
                        setPadding(mTabTextPaddingExp, 0, mTabTextPaddingExp, 0)
                        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 23f)
                        normalColor = tabNormalColor
                        selectedColor = tabSelectedColor
                        setTextStyle(Typeface.DEFAULT_BOLD)
                        // A click moves the pager and records the tab's channel id, and
                        // onPageSelected then records it again.
                        setOnClickListener {
                            viewPager2.setCurrentItem(index)
                            tabs.forEachIndexed { i, tab ->
                                if (index == i) {
                                    currentChannelId = tab.id
                                }
                            }
                        }
                    }
                }

                return view
            }
        }
        val magicIndicator = tab_layout
        magicIndicator.setNavigator(commonNavigator)
        // Unregistering first means repeated setupNavigator calls leave a single registered
        // callback.
        viewPager2.unregisterOnPageChangeCallback(pageChangeCallback)
        viewPager2.registerOnPageChangeCallback(pageChangeCallback)
    }

    /**
     * Relays pager scrolling and selection to the tab strip so the highlighted tab follows swipes.
     */
    private val pageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageScrolled(
            position: Int,
            positionOffset: Float,
            positionOffsetPixels: Int
        ) {
            tab_layout.onPageScrolled(position, positionOffset, positionOffsetPixels)
        }

        override fun onPageScrollStateChanged(state: Int) {
            tab_layout.onPageScrollStateChanged(state)
        }

        override fun onPageSelected(position: Int) {
            tab_layout.onPageSelected(position)
            // Example: selecting position 1 records channel 103, saves it under
            // key_store_default_tab and reports "show_103".
            if (channels.isEmpty()) return
            val channel = channels[position]
            currentChannelId = channel.id
            PrefsManager.getInstance().putInt("key_store_default_tab",channel.id)
            EventReporter.reportValue(
                "path_book_city",
                "key_tab_show",
                "show_" + channel.id.toString()
            )
            pagerAdapter ?: return
            pagerAdapter!!.getFragmentAt(position)?.resumeLayoutManager()
        }
    }

    private fun updatePushView() {
        // observeForever has no lifecycle owner, so posts reach the observer even while stopped;
        // the visibility flag decides whether they act now or are deferred.
        channelIdLiveData.observeForever(channelIdObserver)
    }

    private fun showContent() {
        group_header?.visibility = View.VISIBLE
        error_layout?.visibility = View.GONE
    }

    private fun showError() {
        group_header.visibility = View.GONE
        error_layout.visibility = View.VISIBLE
        // A new ErrorFragment is created and replaces the child in error_layout each time the
        // error page is shown.
        replaceErrorFragment(ErrorFragment.FACTORY.create(this))
    }

    private fun onDataReady(datas: List<BookCityEntity>, isRefresh: Boolean, flow: String?) {
        // Content is shown and the tabs are built before the pager is filled, and the page track
        // ends only after the pager has its data.
        showContent()
        initTabs(datas)
        populateTabs(datas, isRefresh, flow)
        PageTracker.endPageTrack("book_store")
    }

    private fun populateTabs(datas: List<BookCityEntity>, isRefresh: Boolean, flow: String?) {
        val channels = channels
        // Hands every entity to the pager as banner data.
        val bannerDatas = datas
        // Position 0 is the default when currentChannelId matches no channel. For example, 103
        // gives position 1, while an unmatched id such as 108 gives position 0 and keeps 108 as
        // the id passed to updateData.
        var selectedTabPosition = 0
        val defChannelId = currentChannelId
        if (channels.isEmpty()) {
            showError()
        } else {
            channels.forEachIndexed { i, channel ->
                if (channel.id == defChannelId) {
                    selectedTabPosition = i
                    currentChannelId = channel.id
                }
            }
            // Only the -1 case falls back to the selected channel's id; an unmatched non-negative
            // id is left unchanged.
            if (currentChannelId == -1) currentChannelId = channels[selectedTabPosition].id
            pagerAdapter?.updateData(channels, bannerDatas, isRefresh, currentChannelId, flow)
            viewPager2.setCurrentItem(selectedTabPosition)
            val tabId = channels[selectedTabPosition].id
            EventReporter.reportValue(
                "path_book_city",
                "key_tab_show",
                "show_${tabId}"
            )
        }
    }

    /**
     * A singleton holding no reference to the fragment; each click reports the event, builds the
     * trace string for the store search box and opens search with that string as the referrer.
     */
    private object SearchClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            EventReporter.reportValue(
                "path_book_city",
                "key_search_click",
                "click"
            )
            val model = NtuModelBuilder
                .create(NtuEntrance.STORE_MALE_TAB_QUERY, NtuLayout.SEARCH_BOX)
                .build()
            val ntuString = model.ntu
            ActivityLauncher.startSearch(v.context, "discover", referrer = ntuString)
        }
    }

    /**
     * error_layout serves as a child-fragment container as well as a visibility-toggled view.
     */
    private fun replaceErrorFragment(fragment: Fragment) {
        FragmentUtils.replaceFragment(
            childFragmentManager, R.id.error_layout,
            fragment
        )
    }
}
