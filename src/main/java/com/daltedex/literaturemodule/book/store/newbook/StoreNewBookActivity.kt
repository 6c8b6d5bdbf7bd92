/*
 * Shows the store's new-book list for one channel. The channel id comes from an H5StoreNewBook
 * extra, and initTitleBar sets up the bar and starts the first fetch through the presenter. The
 * presenter answers with showBooks or onLoadFailed, and both dismiss the loading state. A failure
 * puts an ErrorFragment into the error_layout_category_second frame, and onRetry clears that frame
 * and fetches again through the same requestData path. initRecyclerView creates the adapter that
 * showBooks fills, so an answer that arrives before it is skipped by the null-safe call.
 */
package com.daltedex.literaturemodule.book.store.newbook

import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.daltedex.library.bean.H5StoreNewBook
import com.daltedex.library.mvp.activity.BaseMvpFragmentActivity
import com.daltedex.library.view.TitleBar
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.store.newbook.adapter.NewBookAdapter
import com.daltedex.literaturemodule.book.store.newbook.contract.NewBookPresenterContract
import com.daltedex.literaturemodule.book.store.newbook.contract.NewBookViewContract
import com.daltedex.literaturemodule.book.store.newbook.bean.NewBookEntity
import com.daltedex.literaturemodule.book.store.newbook.view.SpaceItemDecoration
import com.daltedex.literaturemodule.global.base.page.ErrorFragment
import com.daltedex.literaturemodule.global.base.page.PageRetryListener
import com.daltedex.literaturemodule.record.NtuLinearlayoutManager
import com.daltedex.library.utils.DensityUtils
import com.daltedex.literaturemodule.utils.FragmentUtils
import kotlinx.android.synthetic.main.act_store_newbook_layout.*

class StoreNewBookActivity : BaseMvpFragmentActivity<NewBookPresenterContract>(), NewBookViewContract, PageRetryListener {
    companion object {
        /**
         * Extra key under which initTitleBar reads the H5StoreNewBook argument.
         */
        private const val KEY_DATA = "key_data"

        /**
         * Default channel id; StoreNewBookPresenter compares against this constant and maps it to
         * model channel 0.
         */
        const val ARGS_CHANNELID_MALE = 102
    }

    private var titleBar: TitleBar? = null

    private var adapter: NewBookAdapter? = null

    private var layoutManager: NtuLinearlayoutManager? = null

    // Stays ARGS_CHANNELID_MALE unless the extra supplies a channelId, and is passed unchanged to
    // fetchBookPart1, which does the translation.
    private var channelId = ARGS_CHANNELID_MALE

    // Used by the failure path. The frame is made visible before the fragment is swapped in, and
    // nothing here hides it again: showBooks and onRetry only remove its child views.
    private fun showErrorFragment(f: Fragment) {
        val errorLayout = findViewById<FrameLayout>(R.id.error_layout_category_second)
        errorLayout.visibility = View.VISIBLE
        FragmentUtils.replaceFragment(supportFragmentManager, R.id.error_layout_category_second, f)
    }

    private fun requestData () {
        presenter?.fetchBookPart1(channelId)
    }

    override fun getPresenterClass(): Class<out NewBookPresenterContract> {
        return StoreNewBookPresenter::class.java
    }

    override fun getLayoutId(): Int {
        return R.layout.act_store_newbook_layout
    }

    override fun initTitleBar() {
        titleBar = findViewById(R.id.titlebarWhite)
        val h5data = intent.getParcelableExtra<H5StoreNewBook>(StoreNewBookActivity.KEY_DATA)
        h5data?.let {
            channelId = it.channelId
        }
        if (h5data == null) {
            finish()
        }
        titleBar?.let {
            it.setTitle("新书上架")
            it.setLeftImageVisible(true)
            it.setUpLeftImage(object : TitleBar.LeftImageClickListener {
                override fun onLeftImageClick(): Boolean {
                    finish()
                    return false
                }

            })
        }
        // Loading is shown before the fetch because both presenter answers, showBooks and
        // onLoadFailed, dismiss it.
        showLoading()
        requestData()
    }

    override fun initRecyclerView() {
        layoutManager = NtuLinearlayoutManager(this, recyclerview)
        recyclerview.layoutManager = layoutManager
        // 16 dp gap between items, converted to pixels.
        recyclerview.addItemDecoration(SpaceItemDecoration(DensityUtils.dp2px(16)))
        adapter = NewBookAdapter()
        recyclerview.adapter = adapter
    }

    override fun showBooks(list: List<NewBookEntity>) {
        adapter?.let {
            it.bindEntities(list)
        }
        dismissLoading()
        // Clears any error page left from an earlier failed attempt, so the loaded list is not
        // covered by it.
        findViewById<FrameLayout>(R.id.error_layout_category_second).removeAllViews()
    }

    override fun onRetry() {
        showLoading()
        // Error views are removed before refetching, so a success does not sit behind a stale
        // error page.
        findViewById<FrameLayout>(R.id.error_layout_category_second).removeAllViews()
        requestData()
    }

    override fun onLoadFailed() {
        dismissLoading()
        showErrorFragment(ErrorFragment.newInstance(this))
    }
}
