/*
 * Activity that shows the ranking for one book classification. initData reads a
 * BookSortRankEntrance from the "entrance" intent extra, finishing if it is missing. It then
 * stores the id and sets up the title bar. initViews shows loading and requests that id's ranking,
 * so it depends on initData having run first. A result arrives in showRankResult, which appends a
 * marker book and swaps a BookTotalRankFragment into the container. A failure arrives in
 * showToast, which swaps in an ErrorFragment instead. onPageResumed repeats the request.
 */
package com.daltedex.literaturemodule.book.sort.rank

import android.view.View
import androidx.fragment.app.Fragment

import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.mvp.activity.BaseMvpFragmentActivity
import com.daltedex.library.view.TitleBar
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.ranking.RankPresenter
import com.daltedex.literaturemodule.book.ranking.RankView
import com.daltedex.literaturemodule.book.sort.presenter.SortRankPresenter
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.data.net.module.store.FetchRankResult
import com.daltedex.literaturemodule.global.base.page.ErrorFragment
import com.daltedex.literaturemodule.global.base.page.PageListener
import com.daltedex.literaturemodule.utils.FragmentUtils

class BookSortRankActivity : BaseMvpFragmentActivity<RankPresenter>(),
    RankView,
    PageListener {
    /**
     * Stays 0 until initData copies it from the entrance. It keys the rank request, the log tag
     * and the use-time report.
     */
    private var classificationId: Int = 0
    private var titleBar: TitleBar? = null

    override fun getPresenterClass(): Class<out RankPresenter> {
        return SortRankPresenter::class.java
    }

    override fun showRankResult(books: FetchRankResult) {
        val classificationInfoBooks = books.classificationInfoBooks
        // Placeholder entry marking the end of the list
        val book = Book()
        book.bookDesc = "bottom"
        // The marker is added to the list held by the result object itself, so the fragment
        // receives it as the last item.
        classificationInfoBooks.add(book)
        val fragment = BookTotalRankFragment.newInstance(classificationInfoBooks)
        this.replaceFragment(fragment)
        dismissLoading()
    }

    override fun getLayoutResId(): Int {
        return R.layout.act_book_sort_rank
    }

    override fun getLogTag(): String {
        // For example, id 12 gives "BookSortRankActivity_12".
        return String.format("%s_%s", javaClass.simpleName, classificationId)
    }

    override fun initViews() {
        showLoading()
        presenter?.requestRank(classificationId)
    }

    override fun initData() {
        val entrance =
            intent.getSerializableExtra("entrance") as? BookSortRankEntrance
        if (entrance == null) {
            finish()
            return
        }

        this.classificationId = entrance.classificationId
        titleBar = findViewById(R.id.titlebarWhite)
        titleBar?.apply {
            this.setTitle(entrance.sort)
            setLeftImageVisible(true)
            setLineVisibility(View.VISIBLE)
            setUpLeftImage {
                finish()
                false;
            }
        }
    }

    override fun onResume() {
        super.onResume()
        EventReporter.reportValue("path_use_time", "book_sort", classificationId);
    }

    override fun onPageResumed() {
        showLoading()
        initViews()
    }

    /**
     * The message itself is never displayed, because any error just replaces the content with an
     * ErrorFragment.
     */
    override fun showToast(errMes: String) {
        val errorFragment = ErrorFragment.FACTORY.create(this)
        replaceFragment(errorFragment)
    }

    private fun replaceFragment(fragment: Fragment) {
        FragmentUtils.replaceFragment(supportFragmentManager, R.id.act_book_sort_rank_container, fragment)
    }
}
