/*
 * Shows the books for one classification, loaded through a presenter. initData reads the
 * "entrance" extra into classificationId and the title bar. initViews then shows loading and asks
 * the presenter for that id, so it builds the right request only after initData has stored the id.
 * The presenter answers through showHotTags or showErrorPage, and each one swaps a fragment into
 * the same container. onPageResumed, the PageListener callback, repeats the request.
 */
package com.daltedex.literaturemodule.book.store.hottag

import android.view.View
import androidx.fragment.app.Fragment
import com.daltedex.library.mvp.activity.BaseMvpFragmentActivity
import com.daltedex.library.view.TitleBar
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.sort.rank.BookSortRankEntrance
import com.daltedex.literaturemodule.book.store.contract.IHotTagPresenter
import com.daltedex.literaturemodule.book.store.contract.HotTagView
import com.daltedex.literaturemodule.book.store.presenter.HotTagPresenter
import com.daltedex.literaturemodule.data.net.module.hottag.HotTagResult
import com.daltedex.literaturemodule.global.base.page.ErrorFragment
import com.daltedex.literaturemodule.global.base.page.PageListener
import com.daltedex.literaturemodule.utils.FragmentUtils

class HotTagActivity : BaseMvpFragmentActivity<IHotTagPresenter>(), HotTagView, PageListener {

    /**
     * Stays 0 when the extra is missing or is not a BookSortRankEntrance.
     */
    private var classificationId = 0
    private var titleBar: TitleBar? = null

    override fun showErrorPage() {
        // A result can come back after the activity has begun finishing, so no fragment is swapped
        // in then.
        if (isFinishing) {
            return
        }
        // The activity passes itself as the PageListener, which leads back to onPageResumed.
        replaceFragment(ErrorFragment.newInstance(this))
    }

    override fun getPresenterClass(): Class<out IHotTagPresenter> {
        return HotTagPresenter::class.java
    }

    override fun showHotTags(result: HotTagResult) {
        if (isFinishing) {
            return
        }
        val books = result.allBooksInfo
        // Each result replaces whatever fragment the container held, whether that was an error
        // page or an earlier list.
        replaceFragment(HotTagFragment.newInstance(books))
        dismissLoading()
    }

    override fun getLayoutResId(): Int {
        return R.layout.act_book_sort_rank
    }

    override fun initViews() {
        showLoading()
        presenter?.requestHotTags(classificationId)
    }

    override fun initData() {
        com.qmuiteam.qmui.util.QMUIStatusBarHelper.setStatusBarLightMode(this)
        val entrance = intent.getSerializableExtra("entrance")
        val bookSortRankEntrance = entrance as? BookSortRankEntrance
        if (bookSortRankEntrance == null) {
            finish()
        }
        // With no entrance the id falls back to 0 and the title to an empty string.
        classificationId = bookSortRankEntrance?.classificationId ?: 0

        titleBar = findViewById(R.id.titlebarWhite)
        titleBar?.run {
            setTitle(bookSortRankEntrance?.sort ?: "")

            setLineVisibility(View.VISIBLE)
            setLeftImageVisible(true)
            setUpLeftImage(object : TitleBar.OnLeftImageClickListener {
                override fun onLeftImageClick(): Boolean {
                    finish()
                    return false
                }
            })
        }
    }

    override fun onPageResumed() {
        initViews()
    }

    /**
     * Both result paths go through this one container, so only one page is shown at a time.
     */
    private fun replaceFragment(fragment: Fragment) {
        FragmentUtils.replaceFragment(supportFragmentManager, R.id.act_book_sort_rank_container, fragment)
    }
}
