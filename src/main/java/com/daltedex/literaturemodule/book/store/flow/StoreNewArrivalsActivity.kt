/*
 * Shows newly arrived store books in a list and animates the page title as the list scrolls. Each
 * fetch marks every book as shelfed or not from the local BookRepository and attaches a tracking
 * model to it, then renders the result through RxUtils' IO-to-main scheduling. initViews starts
 * the fetch; initData wires the recycler, divider, scroll listener and shelf listener, and
 * onDestroy unregisters that listener. A failed fetch or an empty result swaps a fragment into
 * error_layout, and onPageResumed fetches again.
 */
package com.daltedex.literaturemodule.book.store.flow

import android.view.View
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.cloud.noveltracer.NtuModelBuilder
import com.daltedex.library.base.contract.MvpBinder
import com.daltedex.library.base.contract.MvpContract
import com.daltedex.library.mvp.activity.BaseMvpFragmentActivity
import com.daltedex.library.mvp.presenter.ModelBoundPresenter
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.CustomToastUtils
import com.daltedex.library.utils.rx.RxUtils
import com.daltedex.library.utils.rx.subscribeNet
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.read.readerpage.local.BookRepository
import com.daltedex.literaturemodule.book.shelf.BookShelfManager
import com.daltedex.literaturemodule.book.shelf.IBookShelfListener
import com.daltedex.literaturemodule.book.store.flow.adapter.StoreNewArrivalsResultAdapter
import com.daltedex.literaturemodule.book.store.flow.net.StoreFlowApi
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.global.base.page.EmptyFragment
import com.daltedex.literaturemodule.global.base.page.ErrorFragment
import com.daltedex.literaturemodule.global.base.page.PageListener
import com.daltedex.literaturemodule.record.NtuLinearlayoutManager
import com.daltedex.literaturemodule.utils.FragmentUtils
import app.util.dimen.DimenUtils
import kotlinx.android.synthetic.main.act_store_new_arrivals.*

class StoreNewArrivalsActivity : BaseMvpFragmentActivity<MvpBinder>(), MvpContract,
    IBookShelfListener, PageListener {

    // Stays false until renderBooks shows a non-empty list, so onResume reaches the layout manager
    // only once real items exist.
    private var loaded = false
    // The adapter is built on first access through mAdapter, whichever of fetching or initData
    // touches it first.
    private val adapterLazy = lazy {
        StoreNewArrivalsResultAdapter(arrayListOf())
    }
    private var layoutManager: NtuLinearlayoutManager? = null

    // Scroll distance in pixels over which the title transition runs from start to finish.
    private val titleScrollRange = DimenUtils.dpToPx(63).toFloat()
    // Negative, so the large title moves up by as much as 12dp.
    private val titleOffset = -DimenUtils.dpToPx(12f).toFloat()
    // Lets animateTitle set the final alphas only once after the list is fully scrolled, not on
    // every later scroll event.
    private var titleFakeVisible = false

    override fun getPresenterClass(): Class<out MvpBinder> =
        ModelBoundPresenter::class.java

    override fun getLayoutResId(): Int = R.layout.act_store_new_arrivals

    override fun initViews() {
        fetchNewArrivals()
    }

    override fun initData() {
        layoutManager = NtuLinearlayoutManager(this, recycler)
        recycler.layoutManager = layoutManager
        recycler.adapter = mAdapter

        (ResUtils.getDrawable(R.drawable.shape_new_arrivals_divider)
            ?.let {
                // The divider is added only when the drawable resolves; otherwise the list has no
                // decoration.
                DividerItemDecoration(this, DividerItemDecoration.VERTICAL).apply {
                    setDrawable(it)
                }
            }?.also {
                recycler.addItemDecoration(it)
            })

        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Uses the total scroll offset rather than dy, so the title state follows the
                // absolute list position.
                animateTitle(recyclerView.computeVerticalScrollOffset())
            }
        })
        iv_back.setOnClickListener {
            finish()
        }
        // Paired with removeListener in onDestroy.
        BookShelfManager.addListener(this, this)
    }

    override fun onDestroy() {
        super.onDestroy()
        BookShelfManager.removeListener(this)
    }

    override fun onResume() {
        super.onResume()
        if (loaded) {
            layoutManager?.onResume()
        }
    }

    override fun onPageResumed() {
        fetchNewArrivals()
    }

    private fun fetchNewArrivals() {
        showLoading()
        StoreFlowApi
            .fetchNewArrivals()
            .map {
                // A book missing from the local repository counts as not shelfed.
                it.data?.books?.forEach { book ->
                    val origin = BookRepository.getInstance().getBookById(book.bookId)
                    book.shelfed = origin?.shelfed == true
                }
                // A missing ntu id becomes an empty query string.
                attachNtuModels(it.data?.books, it.data?.ntu ?: "")
                it.data?.books
            }
            .compose(RxUtils.bindUntilDestroy(this))
            .compose(RxUtils.schedulerIO2Main())
            .subscribeNet {
                // The list may be null here; renderBooks treats null like empty.
                onSuccess { renderBooks(it) }
                onError { showErrorPage() }
            }
    }

    private fun showErrorPage() {
        dismissLoading()
        error_layout?.visibility = View.VISIBLE
        FragmentUtils.replaceFragment(
            supportFragmentManager,
            R.id.error_layout,
            ErrorFragment.FACTORY.create(this)
        )
    }

    private val mAdapter: StoreNewArrivalsResultAdapter
        get() = adapterLazy.value

    private fun attachNtuModels(books: List<Book>?, ntuId: String) {
        val ntu = NtuModelBuilder.newRequest().apply {
            withQuery(ntuId)
            // Model keys are 1-based: with 3 books the range is (1, 4), and book 0 reads key 1.
            addPageRange(1, (books?.size ?: 0) + 1)
        }.buildModels()

        books?.forEachIndexed { index, item ->
            item.ntuModel = ntu[index + 1] ?: NtuModelBuilder.createEmpty()
            item.ntuModel.crs = item.crs
        }
    }

    private fun renderBooks(books: List<Book>?) {
        dismissLoading()
        books.also {
            if (it.isNullOrEmpty()) {
                error_layout?.visibility = View.VISIBLE
                FragmentUtils.replaceFragment(
                    supportFragmentManager,
                    R.id.error_layout,
                    EmptyFragment
                        .newInstance(
                            R.drawable.book_coin_detail_empty,
                            getString(R.string.joy_store_016)
                        ),
                )
            } else {
                error_layout?.visibility = View.GONE
                loaded = true
                // Replaces the whole list rather than appending.
                mAdapter.setNewData(it)
            }
        }
    }

    override fun onBookAdded(bookId: Long, bookIndex: Long) {
        var position = -1
        // Every matching entry is flagged, but if an id appears twice only the last index is
        // notified.
        mAdapter.data.forEachIndexed { index, book ->
            if (bookId == book.bookId) {
                book.shelfed = true
                position = index
            }
        }
        if (position >= 0) {
            mAdapter.notifyItemChanged(position)
            // The toast shows only while this screen is in front, so books shelved elsewhere
            // update quietly.
            if (isResumed()) {
                CustomToastUtils.showIconToast(this, getString(R.string.joy_store_009), R.drawable.ic_added_to_lib)
            }
        }
    }

    override fun onBooksRemoved(bookIds: List<Long>) {
        // Defers to the interface's default behaviour.
        super<IBookShelfListener>.onBooksRemoved(bookIds)
    }

    override fun onEditModeChanged(inEditMode: Boolean) {
        super<IBookShelfListener>.onEditModeChanged(inEditMode)
    }

    // Fades the large title out and the small title in while the list scrolls.
    private fun animateTitle(scrolledY: Int) {
        // Clamped to 0..1. For example, at 31.5dp of scroll percent is 0.5, so transY is 1: the
        // large title sits fully at -12dp with alpha 0 and the small title is still at alpha 0. At
        // 0.75 the small title reaches alpha 0.5.
        val percent = (scrolledY / titleScrollRange).coerceAtLeast(0f).coerceAtMost(1f)
        if (percent < 1f) {
            val transY = percent * 2f
            tv_title.translationY = titleOffset * transY.coerceAtMost(1f)

            tv_title.alpha = (1 - transY).coerceAtLeast(0f)
            tv_title_fake.alpha = (percent - 0.5f).coerceAtLeast(0f) * 2
            titleFakeVisible = false
        } else {
            // Past the full range the alphas are pinned once; the flag is cleared again whenever
            // percent drops below 1.
            if (!titleFakeVisible) {
                tv_title.alpha = 0f
                tv_title_fake.alpha = 1f
                titleFakeVisible = true
            }
        }
    }
}
