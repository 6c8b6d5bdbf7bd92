/*
 * Lists the books passed in its arguments, opens a book's detail page on tap, and records each
 * shown book once per resume. newInstance packs the list into a Bundle, and initView unpacks it
 * and gives that same list to the adapter, so click positions and adapter indexes agree. Exposure
 * reports run at the first layout, whenever scrolling comes to rest and on every resume. All of
 * them pass through exposureListener, which skips any sid already in exposedSids. onDestroyView
 * ends the scroll subscription and drops its view references.
 */
package com.daltedex.literaturemodule.book.store.hottag

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.NtuRoute
import com.cloud.noveltracer.ReadingRecorder
import com.daltedex.library.app.AppMaster
import com.daltedex.library.base.contract.MvpBinder
import com.daltedex.library.base.contract.MvpContract
import com.daltedex.library.mvp.presenter.ModelBoundPresenter
import com.daltedex.library.mvp.fragment.BaseMvpFragment
import com.daltedex.library.utils.ResUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.detail.BookDetailEntrance
import com.daltedex.literaturemodule.book.store.hottag.adapter.HotTagAdapter
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.utils.ExposureHelper
import com.jakewharton.rxbinding2.support.v7.widget.RxRecyclerView
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

class HotTagFragment : BaseMvpFragment<MvpBinder>(), MvpContract {

    private var books: List<Book> = ArrayList()

    private var adapter: HotTagAdapter? = null

    /**
     * Set only once the view is built, so onResume reports visible rows only after initView has
     * run.
     */
    private var needRefresh: Boolean = false

    private var layoutManager: LinearLayoutManager? = null
    private var recyclerView: RecyclerView? = null
    private var scrollDisposable: Disposable? = null

    // sids already reported as shown, cleared on each resume
    private val exposedSids = ArrayList<String>()
    /**
     * Lets only the first layout pass report. Later layouts are skipped, and scroll idle and
     * resume take over.
     */
    private var exposeEnabled = true

    override fun getPresenterClass(): Class<out MvpBinder> {
        return ModelBoundPresenter::class.java
    }

    override fun getLayoutId(): Int {
        return R.layout.frag_book_total_rank
    }

    override fun initView() {
        super.initView()

        books = arguments?.getParcelableArrayList("books") ?: arrayListOf()
        needRefresh = true

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.frag_book_total_rank_recycler)
        this.recyclerView = recyclerView
        // Reporting from onLayoutChildren catches the rows that are visible before any scroll,
        // because their views exist only after the first layout.
        layoutManager = object : LinearLayoutManager(context) {
            override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State) {
                super.onLayoutChildren(recycler, state)
                if (!exposeEnabled) return
                exposeEnabled = false
                ExposureHelper.reportVisibleItems(recyclerView, this, exposureListener)
            }
        }

        layoutManager?.orientation = RecyclerView.VERTICAL

        recyclerView.setHasFixedSize(false)
        recyclerView.layoutManager = layoutManager

        adapter = HotTagAdapter(books)
        recyclerView.adapter = adapter
        adapter?.addFooterView(View.inflate(context, R.layout.holder_book_total_rank_bottom, null))
        adapter?.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                // Positions past the list, such as the footer row, are ignored.
                if (position < books.size) {
                    val book = books[position]
                    // The route is written into the book's own ntuModel before it is both recorded
                    // and handed to the detail entrance.
                    book.ntuModel.route = NtuRoute.DETAIL.value
                    ReadingRecorder.recordReadAction(NtuAction.CLICK, book.bookId, book.ntuModel)
                    ActivityLauncher.startBookDetail(view.context, BookDetailEntrance(
                            book.bookId,
                            book.bookTitle ?: "", book.ntuModel))
                }
            }
        })
        // Only SCROLL_STATE_IDLE triggers a report, so rows that pass by during a fling are
        // counted only if they are still visible when the list stops.
        RxRecyclerView.scrollStateChanges(recyclerView).observeOn(AndroidSchedulers.mainThread()).subscribe(object : Observer<Int> {
            override fun onNext(newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    val linearLayoutManager = recyclerView.layoutManager as LinearLayoutManager
                    try {
                        ExposureHelper.reportVisibleItems(recyclerView, linearLayoutManager, exposureListener)
                    } catch (e: RuntimeException) {
                    }
                }
            }

            override fun onComplete() {
            }

            override fun onError(e: Throwable) {
            }

            override fun onSubscribe(d: Disposable) {
                // The subscription is kept so onDestroyView can end it.
                scrollDisposable = d
            }
        })
    }

    override fun onResume() {
        super.onResume()
        if (needRefresh) {
            // Clearing the sids lets every visible book be recorded again on each resume. For
            // example, a book shown, left and returned to is reported twice.
            exposedSids.clear()
            recyclerView?.apply {
                this@HotTagFragment.layoutManager?.let {
                    ExposureHelper.reportVisibleItems(this, it, exposureListener)
                }
            }
        }
    }

    override fun onDestroyView() {
        // The subscription is ended before the references are dropped, so no idle event reaches a
        // recycler view that has been torn down.
        scrollDisposable?.dispose()
        scrollDisposable = null
        recyclerView = null
        layoutManager = null
        super.onDestroyView()
    }

    /**
     * Gives ExposureHelper zero header and tail counts, a bottom padding of the px_100 dimension
     * and no boundary exclusions. It maps each index straight to the adapter's book.
     */
    private val exposureListener = object : ExposureHelper.ExposureCallback<Book> {
        override fun getTailCount(): Int = 0

        override fun onViewAttached(viewItem: View) {
        }

        override fun getHeaderCount(): Int {
            return 0
        }

        override fun getBottomPadding(): Int {
            return ResUtils.getDimensionPixelSizeFromContext(AppMaster.getInstance().mainAppContext, R.dimen.px_100)
        }

        override fun isBelowBoundary(item: View): Boolean {
            return false
        }

        override fun onFinished() {
        }

        override fun onError(e: Exception) {
        }

        override fun getItem(index: Int): Book? {
            return adapter?.getBook(index)
        }

        override fun isAboveBoundary(v: View): Boolean {
            return false
        }

        override fun onItemExposed(item: Book) {
            // Keyed by sid. If a book with sid "s1" is reported at first layout, the next idle
            // scroll that still shows it records nothing.
            if (!exposedSids.contains(item.ntuModel.sid)) {
                ReadingRecorder.recordReadAction(NtuAction.SHOW, item.bookId, item.ntuModel)
                exposedSids.add(item.ntuModel.sid)
            }
        }
    }

    companion object FACTORY {
        /**
         * The list must be an ArrayList because Bundle.putParcelableArrayList takes one.
         */
        fun newInstance(books: ArrayList<Book>): HotTagFragment {
            val fragment = HotTagFragment()
            val args = Bundle()
            args.putParcelableArrayList("books", books)
            fragment.arguments = args
            return fragment
        }
    }
}
