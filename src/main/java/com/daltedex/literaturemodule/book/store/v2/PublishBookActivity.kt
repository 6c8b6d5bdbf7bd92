/*
 * Lists published books of one category page by page. The category name and a classification id
 * come from the intent, and a missing category closes the screen at once. Each load asks the
 * presenter for the current page, and the adapter's load-more listener advances that page before
 * each further request. Results come back through showBooks, which appends them and tells the
 * adapter whether more remain, while showErrorPage fills the loading container with an error
 * fragment that uses this activity for retries.
 */
package com.daltedex.literaturemodule.book.store.v2

import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.daltedex.library.mvp.activity.BaseMvpFragmentActivity
import com.daltedex.library.utils.ToastUtils as ToastUtil
import com.daltedex.library.view.TitleBar
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.store.booklist.PublishBookListResult
import com.daltedex.literaturemodule.book.store.v2.contract.PublishBookContract
import com.daltedex.literaturemodule.book.store.v2.contract.PublishBookView
import com.daltedex.literaturemodule.book.store.v2.adapter.PublishBookAdapter
import com.daltedex.literaturemodule.book.store.v2.presenter.PublishBookPresenter
import com.daltedex.literaturemodule.global.base.page.ErrorFragment
import com.daltedex.literaturemodule.global.base.page.PageRetryListener
import com.daltedex.literaturemodule.global.utils.log.AppLogger
import com.daltedex.literaturemodule.utils.FragmentUtils
import com.daltedex.literaturemodule.view.LoadMoreFooterView as CustomLoadMoreView

class PublishBookActivity : BaseMvpFragmentActivity<PublishBookContract>(), PublishBookView, PageRetryListener {
    private var loadingContainer: FrameLayout? = null
    private var recyclerView: RecyclerView? = null
    private var adapter: PublishBookAdapter? = null
    private var titleBar: TitleBar? = null
    /**
     * Starts at 1 and only ever increases, so a retry repeats the page that last failed.
     */
    private var page = 1
    /**
     * Left at -1 when the extra is absent and sent unchanged with every page request.
     */
    private var bClassification = -1

    companion object {
    }

    override fun getPresenterClass(): Class<out PublishBookContract>? {
        return PublishBookPresenter::class.java
    }

    override fun getLayoutId(): Int {
        return R.layout.act_publish_book_list
    }

    override fun loadData() {
        loadingContainer?.visibility = View.VISIBLE
        presenter?.fetchPublishBookList(bClassification, page)
    }

    override fun initViews() {
        val category = intent.getStringExtra("KEY_PUBLISH_BOOK_CATEGORY")
        bClassification = intent.getIntExtra("KEY_PUBLISH_BOOK_BCLASSIFICATION", -1)
        // Only the category is checked. If it is empty or missing, the activity finishes before
        // any view is bound, so recyclerView, adapter and titleBar remain null.
        if (TextUtils.isEmpty(category)) {
            AppLogger.log("category null or mBClassification error!")
            finish()
            return
        }
        titleBar = findViewById(R.id.titlebarWhite)
        titleBar?.run {
            setTitle(category)
            setLeftImageVisible(true)
            setUpLeftImage(object : TitleBar.OnLeftClickListener{
                override fun onLeftClick(): Boolean {
                    finish()
                    return false
                }
            })
        }
        recyclerView = findViewById(R.id.recycler)
        loadingContainer = findViewById(R.id.container)
        recyclerView?.setHasFixedSize(false)
        recyclerView?.layoutManager = LinearLayoutManager(this)

        adapter = PublishBookAdapter().apply {
            setLoadMoreView(CustomLoadMoreView())
            setEnableLoadMore(true)
            // The adapter asks for more once the list is within 5 items of its end, so the next
            // page is requested before the bottom is reached.
            setPreLoadNumber(5)
            setOnLoadMoreListener(object : BaseQuickAdapter.RequestLoadMoreListener {
                override fun onLoadMoreRequested() {
                    // Incremented before loadData so the request carries the new value; with page
                    // 1 shown, the first load-more asks for page 2.
                    page++
                    loadData()
                }
            }, this@PublishBookActivity.recyclerView)
        }
        recyclerView?.adapter = adapter
    }

    override fun onRetry() {
        loadData()
    }

    override fun showError(errMes: String) {
        ToastUtil.show(errMes)
    }

    override fun showBooks(result: PublishBookListResult, lastPage: Boolean) {
        if (isFinishing) {
            return
        }
        recyclerView?.visibility = View.VISIBLE
        loadingContainer?.visibility = View.GONE
        adapter?.run {
            this.addData(result.books)
            // loadMoreEnd stops further load-more requests, while loadMoreComplete lets the
            // listener fire again for the next page.
            if (lastPage) {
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
        loadingContainer?.visibility = View.VISIBLE
        FragmentUtils.replaceFragment(supportFragmentManager, R.id.container,
                ErrorFragment.newInstance(this))
    }
}
