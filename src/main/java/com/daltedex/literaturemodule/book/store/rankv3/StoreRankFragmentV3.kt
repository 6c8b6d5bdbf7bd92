/*
 * Shows one rank list of books for a gender, rank name and label, loads it through the presenter,
 * and records which book rows have appeared on screen. initView reads the arguments, sets up the
 * list and its exposure hooks, then requests data. The presenter answers through showRankResult or
 * showLoadError. Exposure reports run after the first layout that follows new data, whenever
 * scrolling stops, and on resume once data has loaded; all of them go through exposureCallback,
 * which remembers each recorded sid in exposedSids. The ranks carried by each result go to the
 * callback given to newInstance.
 */
package com.daltedex.literaturemodule.book.store.rankv3

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.ReadingRecorder
import com.daltedex.library.core2.DeviceInfoHolder
import com.daltedex.library.mvp.fragment.BaseMvpFragment
import com.daltedex.library.utils.ResUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.store.rankv2.bean.BottomBean
import com.daltedex.literaturemodule.book.store.rankv2.bean.NewRankLabelsV2
import com.daltedex.literaturemodule.book.store.rankv2.bean.NewRankResultV2
import com.daltedex.literaturemodule.book.store.rankv3.adapter.RankAdapter
import com.daltedex.literaturemodule.book.store.rankv3.contract.RankPresenter
import com.daltedex.literaturemodule.book.store.rankv3.contract.RankView
import com.daltedex.literaturemodule.book.store.rankv3.presenter.StoreRankPresenterV3
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.global.base.page.PageListener
import com.daltedex.literaturemodule.utils.ExposureHelper
import com.daltedex.literaturemodule.utils.MultiItemData
import com.jakewharton.rxbinding2.support.v7.widget.RxRecyclerView
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.frag_rank_classification_v3.*

class StoreRankFragmentV3 : BaseMvpFragment<RankPresenter>(), RankView, PageListener {
    // Only newInstance sets this, so it lives on the instance and not in the arguments bundle. It
    // receives the result's ranks, or an empty list when they are null.
    private var ranksCallback: ((ranks: List<String>) -> Unit)? = null
    private var adapter: RankAdapter? = null
    private var recyclerView: RecyclerView? = null
    private var scrollDisposable: Disposable? = null
    private var gender = 1
    private var layoutManager: LinearLayoutManager? = null
    // showRankResult raises this flag and the layout manager clears it, so only the first layout
    // pass after new data triggers an exposure report.
    private var needsExposure = true
    private var labelId = 0
    private var labelType = -1
    private var label: NewRankLabelsV2? = null
    private var labelName: String? = null
    private var rankName = ""
    // Guards onResume so that no exposure report runs before the first successful result.
    private var dataLoaded = false
    // Sids already recorded as shown; onItemExposed checks it so that each non-empty sid is
    // recorded once per fragment instance.
    private val exposedSids: MutableList<String> = mutableListOf()

    override fun getPresenterClass(): Class<out RankPresenter> = StoreRankPresenterV3::class.java

    override fun getLayoutId() = R.layout.frag_rank_classification_v3

    override fun initView() {
        // Missing arguments leave the defaults: gender 1, label id 0, label type -1, empty rank
        // name and no label.
        arguments?.apply {
            gender = getInt("KEY_GENDER", 1)
            rankName = getString("key_rank_name", "")

            label = getParcelable("key_label")
            labelId = label?.id ?: 0
            labelType = label?.type ?: -1
            labelName = label?.name
        }

        val list = requireView().findViewById<View>(R.id.layout_list_recycler) as RecyclerView
        recyclerView = list
        // onLayoutChildren is overridden because rows have positions only after layout. Reporting
        // here catches the items visible as soon as new data is drawn, without waiting for a
        // scroll.
        layoutManager = object : androidx.recyclerview.widget.LinearLayoutManager(context) {
            override fun onLayoutChildren(recycler: androidx.recyclerview.widget.RecyclerView.Recycler?, state: androidx.recyclerview.widget.RecyclerView.State) {
                super.onLayoutChildren(recycler, state)
                if (needsExposure) {
                    needsExposure = false
                    ExposureHelper.reportVisibleItems(list, this, exposureCallback)
                }
            }
        }
        layoutManager?.orientation = androidx.recyclerview.widget.LinearLayoutManager.VERTICAL
        list.setHasFixedSize(false)
        list.layoutManager = layoutManager
        adapter = RankAdapter(rankName)
        list.adapter = adapter

        // Each time scrolling settles to idle, the visible rows are reported again. onSubscribe
        // keeps the subscription in scrollDisposable so onDestroyView can end it.
        RxRecyclerView.scrollStateChanges(list)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<Int> {
                    override fun onNext(state: Int) {
                        if (state == androidx.recyclerview.widget.RecyclerView.SCROLL_STATE_IDLE) {
                            val layoutManager = list.layoutManager as LinearLayoutManager
                            try {
                                ExposureHelper.reportVisibleItems(list, layoutManager, exposureCallback)
                            } catch (e: RuntimeException) {
                                // exposure reporting failures are ignored
                            }
                        }
                    }

                    override fun onComplete() {
                    }

                    override fun onError(e: Throwable) {
                    }

                    override fun onSubscribe(d: Disposable) {
                        scrollDisposable = d
                    }
                })

        // Tapping the error view repeats the same request with the same gender, label and rank
        // name.
        tv_error?.setOnClickListener {
            requestRankData()
        }
        requestRankData()
    }

    fun onLoadRetry() {
        requestRankData()
    }

    fun getExposedSids(): MutableList<String> {
        return exposedSids
    }

    // Tells ExposureHelper how to map list positions to books. Header and tail counts are 0, and
    // neither boundary check excludes any view.
    private val exposureCallback = object : ExposureHelper.ExposureCallback<Book> {
        override fun getBottomPadding(): Int {
            return ResUtils.getDimensionPixelSizeFromContext(DeviceInfoHolder.getInstance().context, R.dimen.px_100)
        }

        override fun getItem(position: Int): Book? {
            return adapter?.getBook(position)
        }

        override fun getTailCount(): Int {
            return 0
        }

        override fun getHeaderCount(): Int {
            return 0
        }

        override fun onFinished() {
        }

        override fun onItemExposed(item: Book) {
            item.apply {
                // Books that carry neither an ntu nor a nid have nothing to record and are
                // skipped.
                if (TextUtils.isEmpty(ntuModel.ntu) && TextUtils.isEmpty(ntuModel.nid)) return
                if (exposedSids.contains(item.ntuModel.sid)) return
                ReadingRecorder.recordReadAction(NtuAction.SHOW, bookId, item.ntuModel)
                // A book with an empty sid is recorded but not remembered, so every later report
                // records it again.
                if (!TextUtils.isEmpty(item.ntuModel.sid))
                    exposedSids.add(item.ntuModel.sid)
            }
        }

        override fun isAboveBoundary(view: View) = false

        override fun isBelowBoundary(view: View) = false

        override fun onError(e: Exception) {
        }

        override fun onViewAttached(viewItem: View) {
        }

    }

    override fun showLoadError() {
        tv_error.visibility = View.VISIBLE
    }

    override fun onResume() {
        super.onResume()
        // Before any data arrives there is nothing to report, so only an already loaded list is
        // refreshed and reported again.
        if (dataLoaded) {
            adapter?.updateSids()
            recyclerView?.also { rv ->
                layoutManager?.also { lm ->
                    ExposureHelper.reportVisibleItems(rv, lm, exposureCallback)
                }
            }
        }
    }

    override fun onPageResumed() {
        requestRankData()
    }

    override fun showRankResult(result: NewRankResultV2) {
        val books = result.books
        // A null or empty book list is handled like a failed load: the error view shows and the
        // ranks callback is not invoked.
        if (books.isNullOrEmpty()) {
            showLoadError()
            return
        }
        tv_error.visibility = View.GONE
        val data = mutableListOf<MultiItemData>()
        // Row types are 0 for a header with an empty payload, 1 for a book and 2 for the bottom
        // entry. For example, three books under a named label give five rows: header, three books,
        // bottom.
        data.add(MultiItemData("", 0))
        books?.forEach { data.add(MultiItemData(it, 1)) }
        if (labelName != "全部") { // no bottom entry for the "all" label
            val bottomBean = BottomBean()
            bottomBean.gender = gender
            bottomBean.label = label
            bottomBean.rankName = rankName
            bottomBean.jumpParameter = result.jumpParameter
            data.add(MultiItemData(bottomBean, 2))
        }

        adapter?.setBooks(data, gender, result.description)
        dataLoaded = true
        // Arms the layout manager so that the next layout pass reports the newly bound rows.
        needsExposure = true
        ranksCallback?.invoke(result.ranks ?: emptyList())
    }

    override fun onDestroyView() {
        // The scroll subscription is disposed before the view references are dropped, so no idle
        // event reaches a detached list.
        scrollDisposable?.dispose()
        scrollDisposable = null
        recyclerView = null
        layoutManager = null
        super.onDestroyView()
    }

    private fun requestRankData() {
        // With no presenter attached, this call does nothing.
        presenter?.loadRank(gender, labelId, rankName, labelType)
    }

    companion object FACTORY {
        /**
         * A null rankName is stored as null, and initView then reads it back as the empty-string
         * default.
         */
        fun newInstance(gender: Int, rankName: String?, label: NewRankLabelsV2, callback: ((ranks: List<String>) -> Unit)?) = StoreRankFragmentV3().apply {
            val args = Bundle()
            args.putInt("KEY_GENDER", gender)
            args.putString("key_rank_name", rankName)
            args.putParcelable("key_label", label)

            arguments = args
            ranksCallback = callback
        }
    }
}
