/*
 * Shows one list of recommended books for a channel. On creation it reads the channel id from the
 * intent, sets up the title bar and a vertical list, and asks the presenter for page 1. The
 * presenter answers through showBooks, which hides the loading container and appends the books, or
 * through showErrorPage, which places an error fragment in that same container. The error
 * fragment's resume callback leads back to loadData for a new request.
 */
package com.daltedex.literaturemodule.book.store.v2

import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.daltedex.library.mvp.activity.BaseMvpFragmentActivity
import com.daltedex.library.utils.ToastUtils as ToastUtil
import com.daltedex.library.view.TitleBar
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.store.booklist.NewBookBestRecommendListResult
import com.daltedex.literaturemodule.book.store.v2.contract.NewBookBestRecommendContract
import com.daltedex.literaturemodule.book.store.v2.contract.NewBookBestRecommendListView
import com.daltedex.literaturemodule.book.store.v2.adapter.PublishBookAdapter
import com.daltedex.literaturemodule.book.store.v2.presenter.NewBookBestRecommendPresenter
import com.daltedex.literaturemodule.global.base.page.ErrorFragment
import com.daltedex.literaturemodule.global.base.page.PageListener
import com.daltedex.literaturemodule.global.base.page.PageRetryListener
import com.daltedex.literaturemodule.utils.FragmentUtils

class NewBookBestRecommendActivity : BaseMvpFragmentActivity<NewBookBestRecommendContract>(), NewBookBestRecommendListView, PageRetryListener {
    private var loadingContainer: FrameLayout? = null
    private var recyclerView: RecyclerView? = null
    private var adapter: PublishBookAdapter? = null
    /**
     * Read from the KEY_CHANNEL_ID extra in initViews and left at -1 when that extra is absent.
     */
    private var channelId = 0
    private var titleBar: TitleBar? = null

    companion object {
    }

    override fun getPresenterClass(): Class<out NewBookBestRecommendContract> {
        return NewBookBestRecommendPresenter::class.java
    }

    override fun getLayoutId(): Int {
        return R.layout.act_publish_book_list
    }

    /**
     * Always asks for page 1. No load-more listener is set on this adapter, so retries are the
     * only further requests.
     */
    fun loadData() {
        loadingContainer?.visibility = View.VISIBLE
        presenter?.fetchNewBookBestRecommend(channelId, 1)
    }

    override fun initViews() {
        channelId = intent.getIntExtra("KEY_CHANNEL_ID", -1)

        titleBar = findViewById(R.id.titlebarWhite)
        titleBar?.setTitle("精品力荐")
        titleBar?.setLeftImageVisible(true)
        titleBar?.setUpLeftImage(object : TitleBar.OnLeftClickListener {
            override fun onLeftClick(): Boolean {
                finish()
                return false
            }
        })
        recyclerView = findViewById(R.id.recycler)
        loadingContainer = findViewById(R.id.container)
        recyclerView?.setHasFixedSize(false)
        recyclerView?.layoutManager = LinearLayoutManager(this)

        adapter = PublishBookAdapter()
        recyclerView?.adapter = adapter
        // Runs last, after the adapter is attached, so the first result has a list to go into.
        loadData()
    }

    override fun showError(errMes: String) {
        ToastUtil.show(errMes)
    }

    override fun onRetry() {
        loadData()
    }

    override fun showBooks(result: NewBookBestRecommendListResult) {
        // Drops results that arrive while the activity is closing, so its views are not touched.
        if (isFinishing) {
            return
        }
        recyclerView?.visibility = View.VISIBLE
        loadingContainer?.visibility = View.GONE
        adapter?.run {
            // addData appends, so each result is added after the books already shown.
            this.addData(result.books)
            // The result carries its own lastPage flag, and loadMoreEnd or loadMoreComplete is
            // chosen from it.
            if (result.lastPage) {
                loadMoreEnd()
            } else {
                loadMoreComplete()
            }
        }
    }

    override fun showErrorPage() {
        if (isFinishing) {
            return
        }
        // The container is made visible because the error fragment is placed inside it and would
        // otherwise stay hidden after a successful load.
        loadingContainer?.visibility = View.VISIBLE
        FragmentUtils.replaceFragment(supportFragmentManager, R.id.container,
                ErrorFragment.newInstance(object : PageListener { override fun onPageResumed() = onRetry() }))
    }
}
