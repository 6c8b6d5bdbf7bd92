/*
 * Shows one book-store tab as a RecyclerView fed by StoreTabPresenter through the BookCityListView
 * callbacks. Data either arrives through newInstance and is shown on the first resume by
 * onDataReady, or is fetched page by page by loadData, which chooses between label-based loading
 * and refreshTabBooks. Pull-to-refresh goes through onDropRefresh, and its result comes back in
 * showCityEntities or showBookListLoading; the shared refreshing flag and page counter tie these
 * together. Adapter callbacks pass module-level requests to the presenter, which writes results
 * back into adapter rows by index and records exposure on the ExposureController layout manager.
 */
package com.daltedex.literaturemodule.book.store.v2

import android.graphics.Rect
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.daltedex.dialer.base.account.user.UserInfoManager
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.ezalter.EzUtil
import com.daltedex.library.mvp.fragment.BaseMvpFragment
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.store.v2.adapter.StoreAdapterV2
import com.daltedex.literaturemodule.book.store.v2.contract.BookCityListView
import com.daltedex.literaturemodule.book.store.v2.contract.BookCityPageView
import com.daltedex.literaturemodule.book.store.v2.data.BookCityEntity
import com.daltedex.literaturemodule.book.store.v2.data.BookLabel
import com.daltedex.literaturemodule.book.store.v2.data.BookTag
import com.daltedex.literaturemodule.book.store.v2.data.Ranking
import com.daltedex.literaturemodule.book.store.v2.presenter.StoreTabPresenter
import com.daltedex.literaturemodule.book.store.v2.view.BookListCallback
import com.daltedex.literaturemodule.book.store.v3.view.BookRankingListener
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.global.base.page.ErrorFragment
import com.daltedex.literaturemodule.global.base.page.PageListener
import com.daltedex.literaturemodule.record.ExposureController
import com.daltedex.literaturemodule.record.NtuLinearlayoutManager
import com.daltedex.literaturemodule.record.NtuStaggeredGridlayoutManager
import com.daltedex.literaturemodule.ticket.UnlockTicketDelegate
import com.daltedex.literaturemodule.ticket.callback.TicketCallback
import com.daltedex.literaturemodule.utils.FragmentUtils
import com.daltedex.literaturemodule.view.LoadMoreFooterView
import app.util.dimen.DimenUtils
import kotlinx.android.synthetic.main.fragment_store_tab_v2.*

/**
 *
 * 书城功能 Fragment
 *
 */
class StoreTabFragmentV2 : BaseMvpFragment<BookCityPageView>(), BookCityListView, PageListener ,
    TicketCallback {

    // Built on first access, so tabId and pageTitle must already be read in onCreate and
    // recyclerview must exist. Load-more starts when 2 items remain and increments page before
    // loadData; hideBooks undoes that increment on failure.
    private val storeAdapter by lazy {
        StoreAdapterV2(tabId, pageTitle).apply {
            setLoadMoreView(LoadMoreFooterView())
            setEnableLoadMore(true)
            setPreLoadNumber(2)
            setOnLoadMoreListener(BaseQuickAdapter.RequestLoadMoreListener {
                page++
                loadData()
            }, recyclerview)
        }
    }

    // Read from the tab_id argument and -1 until onCreate runs; it selects the decoration,
    // refresh, load-more and NewBookManager behavior.
    private var tabId: Int = -1

    // Makes loadDataIfNeeded run its body only on the first resume.
    private var initialized = false
    // True between onResume and onPause; finishRefreshing acts only while it is set.
    private var resumed = false

    // Preloaded modules from newInstance; null means page 1 must be fetched.
    private var bookCityData: List<BookCityEntity>? = null
    private var noMoreData: Boolean = false
    private var layoutManager: ExposureController? = null
    private var nidStore: String? = null
    private var pageTitle: String = ""
    //tab在viewpager中的位置
    private var pageIndex: Int = 0
    // Replaced by each label callback, so only the most recent requester gets showBooksPage
    // results.
    private var dataChangeListener: BookListCallback? = null
    private var rankChangeListener: BookRankingListener? = null
    /**
     * 翻页
     */
    private var page = 1
    // Set by onDropRefresh and cleared when a result or failure arrives, so those handlers know to
    // finish the pull-to-refresh animation.
    private var refreshing = false
    // Time of the last shown full result, used by the refresh throttle.
    private var lastRefreshTime: Long = 0

    companion object {
        /**
         * 新建 store tab fragment
         * @param noMore 没有更多数据的标志位
         */
        fun newInstance(
                tabId: Int,
                bookCityData: List<BookCityEntity>? = null,
                noMore: Boolean = false,
                nid: String? = null,
                pageTitle: String = "",
                index: Int = 0
        ): StoreTabFragmentV2 {
            // The data and no-more flag go into fields, not the arguments Bundle, so a fragment
            // recreated from its arguments has null data and fetches page 1 instead.
            return StoreTabFragmentV2().apply {
                this.bookCityData = bookCityData
                this.noMoreData = noMore
                arguments = Bundle().apply {
                    putInt("tab_id", tabId)
                    putString("nid_store", nid)
                    putString("page_title", pageTitle)
                    putInt("page_index", index)
                }
            }
        }
    }

    override fun getPresenterClass(): Class<out BookCityPageView> {
        return StoreTabPresenter::class.java
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_store_tab_v2
    }

    override fun initView() {
        refresh_layout.setOnRefreshListener {
            onDropRefresh()
        }
        refresh_layout?.apply {
            d(150)
            d(0.4f)
            a(1.0f)
            e(true)
            a(true)
        }
        // isStaggeredLayout always returns true, so the staggered manager is the one used; both
        // managers implement ExposureController, which is why the cast below is needed.
        layoutManager = if (isStaggeredLayout()) {
            NtuStaggeredGridlayoutManager(context, recyclerview)
        } else {
            NtuLinearlayoutManager(context, recyclerview)
        }
        recyclerview.layoutManager = layoutManager as RecyclerView.LayoutManager
        storeAdapter.setHotTagChangeCallback {
            presenter?.onTabClick(it)
        }
        storeAdapter.setRecommendChangeCallback { pageIndex, id, moduleIndex ->
            presenter?.refreshBookList(pageIndex, id, moduleIndex)
        }
        storeAdapter.setUrbanHotChangeCallback { label, page, index ->
            presenter?.showBookListByTag(label, page, index)
        }
        storeAdapter.setLabelChangeCallback { label, page, id, ntu, index, moduleIndex, dataChange ->
            dataChangeListener = dataChange
            presenter?.showTabBooks(label, page, id, ntu, moduleIndex, index)
        }
        storeAdapter.setRankCallback { page, label, rank, dataChange ->
            this@StoreTabFragmentV2.rankChangeListener = dataChange
            // A null rank ends the callback without a request, but the rank listener has already
            // been replaced.
            presenter?.showLabelRanking(label, rank ?: return@setRankCallback, page)
        }
        recyclerview.addOnScrollListener(ScrollStateListener())

        // Row spacing is applied only for these tab ids; other tabs get no decoration.
        if (isNtuTabId(tabId)) {
            recyclerview.addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                    val pos = parent.getChildAdapterPosition(view)
                    // When the adapter returns no item, for example for a position of -1, the
                    // offsets are left unchanged.
                    val item = storeAdapter.getItem(pos) ?: return
                    if (view.visibility == View.GONE
                            || item.type == 10
                            ||item.type == 12
                            ||item.type == 34) {
                        outRect.top = 0
                        outRect.bottom = 0
                    } else if (item.type == 22) {
                        outRect.top = DimenUtils.dpToPx(8)
                        outRect.bottom = DimenUtils.dpToPx(8)
                    } else if (item.type == -12) {
                        outRect.top = DimenUtils.dpToPx(12)
                        outRect.bottom = DimenUtils.dpToPx(17)
                        val layoutParams = view.layoutParams
                        // Only staggered params with a known span get side insets: an even span
                        // index gets 16dp left and 8dp right, and an odd one the reverse, so
                        // spanIndex 1 gives 8dp left and 16dp right.
                        if (layoutParams is StaggeredGridLayoutManager.LayoutParams && layoutParams.spanIndex != -1) {
                            if (layoutParams.spanIndex % 2 == 0) {
                                outRect.left = DimenUtils.dpToPx(16)
                                outRect.right = DimenUtils.dpToPx(8)
                            } else {
                                outRect.left = DimenUtils.dpToPx(8)
                                outRect.right = DimenUtils.dpToPx(16)
                            }
                        }
                    } else {
                        outRect.top = 0
                        outRect.bottom = 0
                    }
                }
            })
        }
    }

    override fun initData() {
        recyclerview.adapter = storeAdapter
        UnlockTicketDelegate.addListener(this, this)
        // A gender change reloads the first page only for tabs 101, 108 and 106, and only while
        // the fragment is attached; the listener is removed in onDestroy.
        UserInfoManager.addListener(this) {
            setOnGenderSet {
                if (isAdded && (tabId == 101
                                || tabId == 108
                                || tabId == 106)
                ) {
                    onDropRefresh()
                }
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.apply {
            tabId = getInt("tab_id", -1)
            nidStore = getString("nid_store")
            pageTitle = getString("page_title", "")
            pageIndex = getInt("page_index")
        }
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        // Loading waits for the first resume rather than view creation; tab 106 also turns
        // NewBookManager on and off with resume and pause.
        loadDataIfNeeded()
        storeAdapter.resumeBanner()
        if (tabId == 106) {
            NewBookManager.instance.enabled = true
        }
    }

    override fun onPause() {
        super.onPause()
        resumed = false
        storeAdapter.releaseBannerAndRank()
        if (tabId == 106) {
            NewBookManager.instance.enabled = false
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Both listeners registered in initData are removed here, at destroy rather than at view
        // teardown.
        UnlockTicketDelegate.removeListener(this)
        UserInfoManager.removeListener(this)
    }

    private fun addErrorFragment(fragment: Fragment) {
        FragmentUtils.replaceFragment(childFragmentManager, R.id.error_view, fragment)
    }

    // Called from the error page to retry: it shows the loader, hides the error container and
    // loads the current page again.
    override fun onPageResumed() {
        showLoading()
        error_view.visibility = View.GONE
        loadData()
    }

    // Unlike onResume, this toggles NewBookManager whatever the tabId.
    fun setAutoLoadEnabled(enabled: Boolean) {
        if (enabled) {
            storeAdapter.resumeBanner()
        } else {
            storeAdapter.releaseBannerAndRank()
        }
        NewBookManager.instance.enabled = enabled
    }

    private fun isStaggeredLayout(): Boolean {
        return true
    }

    fun resumeLayoutManager() {
        layoutManager?.onResume()
    }

    // Failure path for a full load: during a pull-to-refresh only the refresh animation ends as
    // failed; otherwise the loader is replaced by the error fragment.
    override fun showBookListLoading() {
        if (refreshing) {
            refresh_layout.finishRefresh(false)
        } else {
            dismissLoading()
            showErrorView()
        }
        refreshing = false
    }

    // Any ticket result, successful or not, rebinds all rows.
    override fun onResult(success: Boolean) {
        storeAdapter.notifyDataSetChanged()
    }

    // 响应用户的切换/刷新操作
    private fun onDropRefresh() {
        // When throttling is on, refreshes within 5000 ms of the last shown result are dropped.
        // For example, a result at 10,000 ms and a pull at 13,000 ms gives 3,000, so the animation
        // ends as failed and nothing loads.
        if (EzUtil.isRefreshThrottleEnabled() && System.currentTimeMillis() - lastRefreshTime <= 5000) {
            refresh_layout.finishRefresh(false)
            return
        }
        EventReporter.reportValue("path_book_city", "key_discover_dropfresh", "drop")
        refreshing = true
        // Restarts paging, so the next load-more request asks for page 2.
        page = 1
        presenter?.refreshTabBooks(tabId, page, pageTitle, pageIndex)
        UnlockTicketDelegate.finishUnlocking()
        storeAdapter.releaseBannerAndRank()
        if (tabId == 106) {
            NewBookManager.instance.setPendingRefresh(true)
        }
    }

    private fun onDataReady() {
        dismissLoading()
        // only a mutable list is handed on and trimmed
        val cityEntity: BookCityEntity? = presenter?.findFirstCity(bookCityData as? MutableList<BookCityEntity>)
        showSearchHints(cityEntity?.keywords, cityEntity?.ntu, nidStore)
        // The entity the presenter picked is removed from the stored list when that list is
        // mutable, so the adapter gets a copy of the remaining modules and initDefaultChangeBooks
        // sees the same trimmed list.
        if (bookCityData?.contains(cityEntity) == true) {
            (bookCityData as? MutableList<BookCityEntity>)?.remove(cityEntity)
        }
        storeAdapter.setNewData(bookCityData?.toMutableList())
        (presenter as? StoreTabPresenter)?.initDefaultChangeBooks(tabId, bookCityData as? MutableList<BookCityEntity>, noMoreData)
        // With the preloaded no-more flag set, load-more is ended right away.
        if (noMoreData) {
            storeAdapter.loadMoreEnd()
        }
    }

    private fun loadDataIfNeeded() {
        if (initialized) return
        initialized = true
        // 分模块书籍数据为空，需要加载第一页
        if (bookCityData == null) {
            showLoading()
            loadData()
        } else {
            onDataReady()
        }
    }

    /**
     * 判断是否能加载更多tag下的全部图书
     */
    private fun canLoadMore(): Boolean {
        val data = storeAdapter.data
        // Label-based loading applies only when rows exist and one of three cases holds: the last
        // row of an ntu tab has type -12, 12 or 28, or the tab is 104, or the tab is 106 past page
        // 2. Because && binds before ||, tab 104 qualifies at any page.
        if (data.isEmpty()) return false
        if (isNtuTabId(tabId)) {
            val last = data.last()
            if (isSpecialEntity(last)) {
                return true
            }
        }
        if (tabId == 104 || tabId == 106 && page > 2) {
            return true
        }
        return false
    }

    private fun isSpecialEntity(entity: BookCityEntity): Boolean{
        return -12 == entity.type
                || 12 == entity.type
                || 28 == entity.type
    }

    private fun getFirstBookId(): LongArray {
        // Walks the rows from the end, so it returns the id of the last row that holds a book as a
        // one-element array, or an empty array when no row has one.
        storeAdapter.data.reversed().forEach {
            if (it.book != null) {
                return longArrayOf(it.book!!.bookId)
            }
        }
        return longArrayOf()
    }

    private fun loadData() {
        if (canLoadMore()) {
            val entity = storeAdapter.data.last()
            // The last row's title and ntu drive the label request; if either is null, no request
            // is made.
            entity.title?.let { title ->
                entity.ntu?.let { ntu ->
                    presenter?.showHotLabels(title, ntu, page, getFirstBookId(), tabId)
                }
            }

        } else {
            presenter?.refreshTabBooks(tabId, page, pageTitle, pageIndex)
        }
        // Any load on tab 106 clears the pending-refresh mark set by onDropRefresh.
        if (tabId == 106) {
            NewBookManager.instance.setPendingRefresh(false)
        }
    }

    private fun isNtuTabId(tabId: Int): Boolean {
        return tabId == 101
                || tabId == 108
                || tabId == 102
                || tabId == 103
                || tabId == 106
    }

    override fun hideBooks() {
        // Rolls back the increment made by the load-more listener, so a retry requests the same
        // page.
        page--
        storeAdapter.loadMoreFail()
    }

    override fun showSearchHints(hintWords: List<String>?, hintWord: String?, nid: String?) {

    }
    private fun showErrorView() {
        error_view.visibility = View.VISIBLE
        addErrorFragment(ErrorFragment.newInstance(this))
    }

    private fun hideErrorView() {
        error_view.visibility = View.GONE
    }

    override fun showCityEntities(bookCityData: List<BookCityEntity>, noMore: Boolean) {
        if (refreshing) {
            refresh_layout.finishRefresh(true)
        }
        lastRefreshTime = System.currentTimeMillis()
        refreshing = false
        dismissLoading()
        // For tab 106 the flag is forced to false, so loadMoreEnd is never called there; for other
        // tabs a true flag ends load-more after the rows are replaced.
        var hasmore = noMore
        if (tabId == 106) hasmore = false
        storeAdapter.setHasMoreData(hasmore)
        // every entity is shown
        storeAdapter.setNewData(bookCityData.toMutableList())
        hideErrorView()

        // The list returns to the top and exposure tracking restarts, because all rows have been
        // replaced.
        recyclerview?.scrollToPosition(0)
        if (hasmore) {
            storeAdapter.loadMoreEnd()
        }
        layoutManager?.resetExposure()

    }

    override fun showBooksPage(books: List<Book>?, page: Int,moduleIndex: Int) {
        // page is the row index in adapter data, not a page number. The row's books change without
        // a notify call here, and the stored listener from the label callback receives them.
        storeAdapter.data[page].books = books
        layoutManager?.recordExposureAt(page, books)
        dataChangeListener?.showBookList(books, moduleIndex)
    }
    override fun showLabelBooks(books: List<Book>?, page: Int, label: BookLabel,rank: Ranking) {
        rankChangeListener?.onBooksLoaded(books, label, rank)
    }

    override fun showTags(tags: List<BookTag>, page: Int) {
        // The indexed row is updated in place, and then only that row is rebound.
        storeAdapter.data[page].run {
            this.tags = tags.toMutableList()
            layoutManager?.recordExposureAt(page, tags)
        }
        storeAdapter.notifyItemChanged(page)
    }

    override fun appendBooks(books: List<Book>, page: Int) {
        storeAdapter.data[page].run {
            this.books = books
            layoutManager?.recordExposureAt(page, books)
        }
        storeAdapter.notifyItemChanged(page)
    }

    override fun replaceBooks(books: List<Book>, page: Int) {
        storeAdapter.data[page].books = books
        layoutManager?.recordExposureAt(page, books)
        storeAdapter.notifyItemChanged(page)
    }

    override fun appendCityEntities(bookCityData: List<BookCityEntity>, hasmore: Boolean) {
        var noMore = hasmore
        // Tab 106 is forced to false, so its load-more always completes and stays open; other tabs
        // end load-more when the flag is true.
        if (tabId == 106) noMore = false
        storeAdapter.setHasMoreData(noMore)
        storeAdapter.addData(bookCityData)
        if (noMore) {
            storeAdapter.loadMoreEnd()
        } else {
            storeAdapter.loadMoreComplete()
        }
    }


    private fun finishRefreshing() {
        // Does nothing unless the fragment is resumed.
        if (resumed) refresh_layout.a()
    }

    fun scrollToTopOrRefresh() {
        // canScrollVertically(-1) is true when the list is not at the top; then it jumps to row 0,
        // otherwise finishRefreshing runs.
        if (recyclerview?.canScrollVertically(-1) == true) recyclerview?.scrollToPosition(0) else finishRefreshing()
    }

}
