/*
 * Shows the store's new-book list with paged loading. The channel type is derived from the
 * H5StoreNewBook extra, the first page is requested from initTitleBar, and each further page is
 * requested by the adapter's load-more callback as the user nears the end of the list. The
 * presenter answers with onBooksLoaded or onLoadError, and each carries the page number it belongs
 * to. Page 1 replaces the adapter data, while later pages are appended. The page field is the
 * shared state: load-more advances it before the request and a failed later page steps it back, so
 * the next attempt asks for the same page again.
 */
package com.daltedex.literaturemodule.book.store.newbook

import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.chad.library.adapter.base.BaseQuickAdapter
import com.daltedex.library.bean.H5StoreNewBook
import com.daltedex.library.mvp.activity.BaseMvpFragmentActivity
import com.daltedex.library.view.TitleBar
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.store.newbook.adapter.NewBookAdapter2
import com.daltedex.literaturemodule.book.store.newbook.contract.NewBookPresenter
import com.daltedex.literaturemodule.book.store.newbook.contract.NewBookView
import com.daltedex.literaturemodule.book.store.newbook.bean.NewBookResult2
import com.daltedex.literaturemodule.book.store.newbook.view.SpaceItemDecoration
import com.daltedex.literaturemodule.global.base.page.ErrorFragment
import com.daltedex.literaturemodule.global.base.page.PageRetryListener
import com.daltedex.literaturemodule.record.NtuLinearlayoutManager
import com.daltedex.library.utils.DensityUtils
import com.daltedex.literaturemodule.utils.FragmentUtils
import com.daltedex.literaturemodule.view.LoadMoreFooterView as CustomLoadMoreView
import kotlinx.android.synthetic.main.act_store_newbook_layout2.*

class StoreNewBookActivity2: BaseMvpFragmentActivity<NewBookPresenter>(), NewBookView, PageRetryListener {
    companion object {
        private const val KEY_DATA = "key_data"

        /**
         * Passed to the presenter and to the adapter. Channel id 103 in the extra gives
         * TYPE_FEMALE, and any other id gives TYPE_MALE.
         */
        private const val TYPE_MALE = 0

        private const val TYPE_FEMALE = 1

        /**
         * onBooksLoaded and onLoadError treat this page as a full reload rather than an append.
         */
        private const val DEFAULT_PAGE = 1
    }

    private var titleBar: TitleBar? = null

    private var adapter: NewBookAdapter2? = null

    private var channelType = TYPE_MALE

    private var layoutManager: NtuLinearlayoutManager? = null

    // Number of the last page requested; onRetry re-sends it.
    private var page = DEFAULT_PAGE

    // The parameter shadows the page field, and every caller here passes the field.
    private fun requestPage(page: Int) {
        presenter?.fetchNewBookInStore(channelType, page)
    }

    override fun getPresenterClass(): Class<out NewBookPresenter> {
        return StoreNewBookPresenter2::class.java
    }

    override fun getLayoutId(): Int {
        return R.layout.act_store_newbook_layout2
    }

    override fun initTitleBar() {
        titleBar = findViewById(R.id.titlebarWhite)
        titleBar?.let {
            it.setTitle(getString(R.string.joy_label_004))
            it.setLeftImageVisible(true)
            it.setUpLeftImage(object : TitleBar.LeftImageClickListener {
                override fun onLeftImageClick(): Boolean {
                    finish()
                    return false
                }

            })
        }
        requestPage(page)
    }

    override fun initRecyclerView() {
        val h5data = intent.getParcelableExtra<H5StoreNewBook>(StoreNewBookActivity2.KEY_DATA)
        h5data?.let {
            // For example, channelId 103 gives TYPE_FEMALE, while 102 or any other value gives
            // TYPE_MALE.
            channelType = if (it.channelId == 103) TYPE_FEMALE else TYPE_MALE
        }
        if (h5data == null) {
            finish()
        }
        layoutManager = NtuLinearlayoutManager(this, recyclerview)
        recyclerview.layoutManager = layoutManager
        recyclerview.addItemDecoration(SpaceItemDecoration(DensityUtils.dp2px(16)))
        // channelType has to be settled before this point because the adapter receives it at
        // construction.
        adapter = NewBookAdapter2(channelType)
        recyclerview.adapter = adapter
        adapter?.let {
            it.setLoadMoreView(CustomLoadMoreView())
            it.setEnableLoadMore(true)
            // Load-more is triggered while 3 items are still left to scroll, so the next page is
            // requested before the user reaches the bottom.
            it.setPreLoadNumber(3)
            it.setOnLoadMoreListener(object : BaseQuickAdapter.RequestLoadMoreListener {
                override fun onLoadMoreRequested() {
                    // Incremented before the request. For example, after page 1, scrolling asks
                    // for page 2; if that fails, onLoadError steps back to 1, so the next
                    // load-more asks for 2 again.
                    page++
                    requestPage(page)
                }

            }, recyclerview)
        }
    }

    // Hides the error frame and re-requests the current page. This is DEFAULT_PAGE when the first
    // load failed, because onLoadError rolls back only later pages.
    override fun onRetry() {
        findViewById<FrameLayout>(R.id.error_layout_category_second).visibility = View.GONE
        requestPage(page)
    }

    override fun onBooksLoaded(page: Int, entity: NewBookResult2) {
        adapter?.let {
            // The presenter's page argument decides whether the data is replaced or appended, not
            // the page field.
            if (page == DEFAULT_PAGE) {
                it.setNewData(entity.sections!!)
            } else {
                it.addData(entity.sections!!)
            }
            // lastPage stops further load-more requests, and loadMoreEnd(true) hides the footer
            // instead of showing an end state.
            if (entity.lastPage) {
                it.loadMoreEnd(true)
            } else {
                it.loadMoreComplete()
            }
        }
        findViewById<FrameLayout>(R.id.error_layout_category_second).visibility = View.GONE
    }

    override fun onLoadError(page: Int) {
        // A failed first page has nothing to keep on screen, so the full error page appears. A
        // failed later page keeps the loaded items and lets the footer show its failed state.
        if (page == DEFAULT_PAGE) {
            showErrorFragment(ErrorFragment.newInstance(this))
        } else {
            this.page--
            adapter?.loadMoreFail()
        }
    }

    private fun showErrorFragment(f: Fragment) {
        val errorLayout = findViewById<FrameLayout>(R.id.error_layout_category_second)
        errorLayout.visibility = View.VISIBLE
        FragmentUtils.replaceFragment(supportFragmentManager, R.id.error_layout_category_second, f)
    }
}
