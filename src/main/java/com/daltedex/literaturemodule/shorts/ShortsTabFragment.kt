/*
 * Shows a vertical list of short-video city entries and keeps it in step with the presenter,
 * account changes and favorites. A full load is asked for on page resume, and a reload is asked
 * for on pull-to-refresh or an account status change; results come back through showCityList,
 * showCityEmpty and appendCityList. The pendingRefresh flag tells those callbacks whether to close
 * the refresh state or the loading and error state. Page tracking starts in initView and ends in
 * either result callback. Listeners registered in initView are removed in onDestroy.
 */
package com.daltedex.literaturemodule.shorts

import android.os.SystemClock
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.daltedex.dialer.base.account.Account2
import com.daltedex.dialer.base.account.AccountListener
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.mvp.fragment.BaseMvpFragment
import com.daltedex.library.utils.StatusBarUtil
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.track.PageTracker
import com.daltedex.literaturemodule.aop.model.EventParams
import com.daltedex.literaturemodule.aop.model.appendDataLoadType
import com.daltedex.literaturemodule.aop.model.appendDefaultTab
import com.daltedex.literaturemodule.global.base.page.ErrorFragment
import com.daltedex.literaturemodule.global.base.page.PageListener
import com.daltedex.literaturemodule.shorts.adaper.ShortsTabAdapter
import com.daltedex.literaturemodule.shorts.contract.ShortsCityView
import com.daltedex.literaturemodule.shorts.contract.ShortsFeedView
import com.daltedex.literaturemodule.shorts.bean.ShortsCityEntity
import com.daltedex.literaturemodule.shorts.listener.IShortFavoriteListener
import com.daltedex.literaturemodule.shorts.listener.ShortsScrollListener
import com.daltedex.literaturemodule.shorts.persenter.ShortsTabPresenter
import com.daltedex.literaturemodule.shorts.utils.ShortCityLinearLayoutManager
import com.daltedex.literaturemodule.shorts.utils.ShortFavoriteManager
import com.daltedex.literaturemodule.shorts.utils.ShortsHelper
import com.daltedex.literaturemodule.utils.FragmentUtils
import com.scwang.smartrefresh.layout.internal.j
import com.scwang.smartrefresh.layout.component.d_2
import kotlinx.android.synthetic.main.frag_shorts_container.*

class ShortsTabFragment : BaseMvpFragment<ShortsFeedView>(), PageListener, ShortsCityView, IShortFavoriteListener, ShortsScrollListener {
    // Its data list is the one read by shouldScrollToPage and changed by appendCityList.
    private val shortsAdapter by lazy { ShortsTabAdapter() }
    private val errorFragment by lazy { ErrorFragment.newInstance(this@ShortsTabFragment) }
    private var cityLayoutManager: ShortCityLinearLayoutManager? = null

    // Any account status change reloads the whole feed through refreshData, so the result is
    // handled as a refresh; logout does nothing here.
    private val accountListener = object : AccountListener() {
        override fun onStatusChanged(status: Int) {
            refreshData()
        }

        override fun onLogout() {
        }
    }

    // True while a reload triggered by pull-to-refresh or an account change is in flight
    private var pendingRefresh = false

    override fun getPresenterClass(): Class<out ShortsFeedView> {
        return ShortsTabPresenter::class.java
    }

    override fun getLayoutId(): Int {
        return R.layout.frag_shorts_container
    }

    // No base class declares this hook; the first load comes from onPageResumed.
    fun loadInitialData() {
        showLoading()
        presenter?.fetchShorts()
    }

    override fun initView() {
        // A missing argument or false gives 0; only an explicit true gives 1.
        val isDefaultTab = if (arguments?.getBoolean("IS_DEFAULT_TAB") == true) 1 else 0
        PageTracker.startPageTrack("book_video", EventParams().apply {
            appendDefaultTab(isDefaultTab)
            appendDataLoadType("online")
        })
        val statusBarHeight = StatusBarUtil.getStatusBarHeight(requireContext())
        // The cast requires a ConstraintLayout parent. Height grows by the status bar height and
        // the same amount becomes top padding, e.g. a 56px header with a 24px bar becomes 80px
        // with 24px padding; it adds to the current height, so it must run once per view.
        val layoutParams = shorts_head.layoutParams as ConstraintLayout.LayoutParams
        layoutParams.height += statusBarHeight
        shorts_head.setPadding(0, statusBarHeight, 0, 0)

        activity?.let {
            StatusBarUtil.initStatusBar(it)
        }

        shorts_refresh_layout.d(150)
        shorts_refresh_layout.d(0.4f)
        shorts_refresh_layout.a(1.0f)
        shorts_refresh_layout.e(true)
        shorts_refresh_layout.a(false)
        shorts_refresh_layout.a(object : d_2 {
            // A pull on the layout goes through refreshData, so pendingRefresh is set before the
            // fetch.
            override fun b(it: j) {
                refreshData()
            }
        })

        cityLayoutManager = ShortCityLinearLayoutManager(requireContext(), showListener = this)
        cityLayoutManager?.attachToRecyclerView(shorts_recyclerview)

        shorts_recyclerview.setNestedScrollingEnabled(false)
        shorts_recyclerview.adapter = shortsAdapter
        shorts_recyclerview.itemAnimator = null

        // Paired with the removals in onDestroy; the "ShortsCity" key must match on both sides.
        Account2.addListener(accountListener)
        ShortFavoriteManager.addListener("ShortsCity", this)
    }

    // Type 1 tells the adapter's layout manager the page is shown and allows the scroll. Type 2
    // reports a show event for its first episode and allows the scroll only if there is one, so
    // null or empty shorts return false. Out-of-range positions and other types return true.
    override fun shouldScrollToPage(position: Int, offset: Int): Boolean {
        shortsAdapter.data.getOrNull(position)?.also { cityEntity ->
            if (cityEntity.type == 1) {
                shortsAdapter.getLayoutManager()?.onPageShown()
            } else if (cityEntity.type == 2) {
                return cityEntity.shorts?.firstOrNull()?.let { shortsEpisode ->
                    EventReporter.reportPath("path_video_v1", mutableMapOf(
                        "video_id" to shortsEpisode.shortsId,
                        "action" to "show",
                        "model" to "recommend"))
                    true
                } ?: return false
            }
        }
        return true;
    }

    // Unlike onPageResumed, no loading overlay is shown here.
    private fun refreshData() {
        pendingRefresh = true
        presenter?.fetchShorts()
    }

    // Both favorite and removal events ignore their arguments and just refetch the watch-now data.
    override fun onShortFavorited(shortsId: Long, favoritedTime: Long) {
        presenter?.fetchWatchNow()
    }

    override fun onVisibilityChanged(visible: Boolean) {
        super.onVisibilityChanged(visible)
        if (visible) {
            // When ShortsHelper is initialized, the inner list is refreshed, watch-now data is
            // refetched and lastResumeTime is stamped; otherwise only the inner layout manager is
            // reset. release and the city refresh run in both cases.
            if (ShortsHelper.isInitialized()) {
                shortsAdapter.getLayoutManager()?.refresh()
                presenter?.fetchWatchNow()
                lastResumeTime = SystemClock.elapsedRealtime()
            } else {
                shortsAdapter.getLayoutManager()?.reset()
            }
            ShortsHelper.release()
            cityLayoutManager?.refresh()
        }
    }

    override fun onPageResumed() {
        // A full load with the loading view shown and any earlier error view hidden.
        showLoading()
        shorts_error_view.visibility = View.GONE
        presenter?.fetchShorts()
    }

    override fun onShortFavoriteRemoved(shortsId: Long) {
        presenter?.fetchWatchNow()
    }

    // Starts at 0, so the one-second gate in onTabSelected is open until the first stamp.
    private var lastResumeTime: Long = 0L

    // No base class declares this hook and no caller reselects tabs.
    fun onTabSelected(focused: Boolean) {
        // E.g. stamped at 5000 ms, a reselect at 5800 does nothing, while at 6200 it scrolls to
        // the top if the list can still scroll up, or otherwise calls a() on the refresh layout.
        if (focused && isAdded && !isHidden && SystemClock.elapsedRealtime() - lastResumeTime > 1000) {
            if (shorts_recyclerview.canScrollVertically(-1)) {
                shorts_recyclerview.smoothScrollToPosition(0)
            } else {
                shorts_refresh_layout.a()
            }
        }

        // The report and status bar setup run on every focus, whatever the time gate says.
        if (focused) {
            EventReporter.reportValue("path_kernel", "key_kernel", "show_video")
            activity?.let {
                StatusBarUtil.initStatusBar(it)
            }
        }
    }

    override fun showCityList(data: MutableList<ShortsCityEntity>) {
        PageTracker.endApiTrack("book_video", true)
        // A refresh closes its refresh state and clears the flag; loading is dismissed either way.
        if (pendingRefresh) {
            shorts_refresh_layout.c(false)
            pendingRefresh = false
        }
        dismissLoading()
        // Both layout managers are reset before the new data goes in, and the list returns to
        // position 0.
        shortsAdapter.getLayoutManager()?.reset()
        cityLayoutManager?.reset()
        shortsAdapter.setNewData(data)
        shorts_recyclerview?.scrollToPosition(0)
        shorts_error_view.visibility = View.GONE
        PageTracker.endPageTrack("book_video")
    }

    override fun showCityEmpty() {
        PageTracker.endApiTrack("book_video", false)
        // After a refresh, an empty result keeps the current list and only closes the refresh;
        // only a full load shows ErrorFragment in shorts_error_view.
        if (pendingRefresh) {
            shorts_refresh_layout.c(false)
            pendingRefresh = false
        } else {
            dismissLoading()
            shorts_error_view.visibility = View.VISIBLE
            FragmentUtils.replaceFragment(childFragmentManager, R.id.shorts_error_view, errorFragment)
        }
        PageTracker.endPageTrack("book_video")
    }

    override fun appendCityList(data: MutableList<ShortsCityEntity>) {
        // An existing type 1 entry means the city block is already shown and only needs updating
        val doubeFlowCity = shortsAdapter.data.find {
            it.type == 1
        }

        // With the block present, empty data removes it, and non-empty data replaces position 1
        // with only the last element of data.
        if (doubeFlowCity != null) {
            if (data.isEmpty()) {
                // Removing position 1 before 0 keeps index 0 valid; this assumes the block takes
                // the first two positions.
                shortsAdapter.remove(1)
                shortsAdapter.remove(0)
            } else {
                shortsAdapter.setData(1, data.last())
                shortsAdapter.getLayoutManager()?.reset()
            }
        } else {
            // Without the block, all of data goes in at the top; empty data changes nothing.
            if (data.isNotEmpty()) {
                shortsAdapter.addData(0, data)
                shortsAdapter.getLayoutManager()?.reset()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Account2.removeListener(accountListener)
        ShortFavoriteManager.removeListener("ShortsCity")
    }
}
