/*
 * Shows the books of one rank from a NewRankResultBean passed in the arguments, and reports each
 * newly visible book to NtuActionTracer as a SHOW action. initData loads the rank at the given
 * index into RankListAdapter, and onRankSelected swaps in another rank from the same result.
 * Exposure checks run through ExposureUtils with itemCallback in four cases: after a layout pass
 * while needsRefresh is set, when scrolling stops, on refreshList and on resume. shownNtuIds holds
 * the sids already tracked, so each book is reported once until refreshList clears the list.
 */
package com.daltedex.literaturemodule.book.store.rank

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.NtuActionTracer
import com.daltedex.library.app.AppMaster
import com.daltedex.library.base.contract.MvpBinder as IPresenter
import com.daltedex.library.base.contract.MvpContract as IView
import com.daltedex.library.mvp.presenter.ModelBoundPresenter as BasePresenter
import com.daltedex.library.mvp.fragment.BaseMvpFragment
import com.daltedex.library.utils.StringResources
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.store.rank.adapter.RankListAdapter
import com.daltedex.literaturemodule.book.store.v2.data.NewRankResultBean
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.data.net.module.store.FetchRankResult
import com.daltedex.literaturemodule.global.log.AppLogger
import com.daltedex.literaturemodule.utils.ExposureUtils
import com.jakewharton.rxbinding2.support.v7.widget.scrollStateChanges
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

class StoreRankFragment : BaseMvpFragment<IPresenter>(), IView {

    companion object {
        private const val KEY_RESULT = "KEY_RESULT"

        private const val KEY_GENDER = "KEY_GENDER"

        private const val KEY_RANKID = "KEY_RANKID"

        /**
         * rankId must be an index into result.books; StoreRankContainerFragment passes its checked
         * button id, which is such an index.
         */
        fun newInstance(result: NewRankResultBean, gender: Int, rankId: Int): StoreRankFragment {
            val bundle = Bundle().apply {
                putParcelable(KEY_RESULT, result)
                putInt(KEY_GENDER, gender)
                putInt(KEY_RANKID, rankId)
            }
            return StoreRankFragment().apply { arguments = bundle }
        }
    }

    private var adapter: RankListAdapter? = null

    private var fetchResult: FetchRankResult? = null

    private var rankResult: NewRankResultBean? = null

    /**
     * Set only when initData found books; while it is false, onResume skips both the adapter
     * refresh and the exposure check.
     */
    private var hasData = false

    private var layoutManager: LinearLayoutManager? = null

    private var recyclerView: RecyclerView? = null

    private var gender = 1

    /**
     * Starts true so the first layout pass runs an exposure check; onRankSelected and refreshList
     * set it again so that the next layout, once the new rows exist, checks them too.
     */
    private var needsRefresh = true

    val shownNtuIds = mutableListOf<String>()

    override fun registerPresenter(): Class<out IPresenter>? = BasePresenter::class.java

    override fun getLayoutId() = R.layout.layout_list_recycler

    override fun initData() {
        rankResult = arguments?.getParcelable(KEY_RESULT) as? NewRankResultBean
        val bookInfo = rankResult?.books?.takeIf { it.isNotEmpty() }
        // With no books the method logs and returns early, leaving hasData false and gender at its
        // default of 1.
        if (bookInfo == null || bookInfo.isEmpty()) {
            AppLogger.error(TAG, "onActivityCreated : param error !!! result=${fetchResult}")
            return
        }
        gender = (arguments?.getInt(KEY_GENDER, 1) ?: 1)
        val rankId = arguments?.getInt(KEY_RANKID, 0) ?: 0
        // get throws if rankId is past the end of books; the emptiness check above only guarantees
        // that index 0 exists.
        val book: List<Book>? = rankResult?.books?.get(rankId)?.bookList
        book?.let {
            adapter?.setData(book,gender,rankResult?.books?.get(rankId)?.description)
        }
        hasData = true
    }

    override fun initView() {
        val c = findViewById<RecyclerView>(R.id.layout_list_recycler)
        recyclerView = c
        layoutManager = object :LinearLayoutManager(context){
            override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State) {
                super.onLayoutChildren(recycler, state)
                // The check runs after super has laid out the children, so the visible rows are in
                // place; clearing the flag keeps ordinary relayouts from checking again.
                if(!needsRefresh){
                    return
                }
                needsRefresh = false
                ExposureUtils.checkExposure(c,this,itemCallback)
            }
        }
        layoutManager?.orientation = LinearLayoutManager.VERTICAL
        c.setHasFixedSize(false)
        c.layoutManager = layoutManager
        adapter = RankListAdapter()
        c.adapter = adapter
        c.scrollStateChanges()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object :Observer<Int>{
                override fun onError(e: Throwable) {

                }

                override fun onSubscribe(d: Disposable) {

                }

                override fun onComplete() {

                }

                override fun onNext(t: Int) {
                    // Only the idle state triggers a check, so each scroll produces one check when
                    // it stops, and runtime errors from that check are ignored.
                    if(t == RecyclerView.SCROLL_STATE_IDLE){
                        val lm = c.layoutManager as LinearLayoutManager
                        try {
                            ExposureUtils.checkExposure(c,lm,itemCallback)
                        }catch (e:RuntimeException){

                        }
                    }
                }
            })
    }

    private val itemCallback = object :ExposureUtils.ExposureCallback<Book>{
        override fun onItemExposed(item: Book) {

            // Books with neither an ntu nor an nid are not traced at all.
            if (TextUtils.isEmpty(item.ntuModel.ntu) && TextUtils.isEmpty(item.ntuModel.nid))
                return      //ntu trace

            // Books with an empty sid are tracked but never recorded, so every later check reports
            // them again.
            if (!shownNtuIds.contains(item.ntuModel.sid)) {
                NtuActionTracer.track(NtuAction.SHOW, item.bookId, item.ntuModel)
                if (!TextUtils.isEmpty(item.ntuModel.sid)) {
                    shownNtuIds.add(item.ntuModel.sid)
                }
            }
        }

        override fun onExposureError(e: Exception) {

        }

        override fun onExposureFinished() {

        }

        // No header or footer rows are reported, and items are resolved through adapter.getBook.
        override fun getFooterCount(): Int {
            return 0
        }

        override fun isHeader(view: View): Boolean {

            return false
        }

        override fun onViewExposed(viewItem: View) {

        }

        override fun isFooter(view: View): Boolean {
            return false
        }

        override fun getHeaderCount(): Int {
            return 0
        }

        override fun getItem(i: Int): Book? {
            return adapter?.getBook(i)
        }

        override fun getExposureHeight(): Int {
            return StringResources.getPixelSize(AppMaster.getInstance().mainAppContext, R.dimen.px_100)
        }

    }

    fun refreshList() {
        // Clearing the sids makes every visible book reportable again; the immediate check covers
        // the current layout, and needsRefresh repeats it after the next layout pass.
        shownNtuIds.clear()
        needsRefresh = true
        recyclerView?.let { recycler ->
            layoutManager?.let {
                ExposureUtils.checkExposure(recycler,it,itemCallback)
            }
        }
    }

    fun onRankSelected(i:Int){
        // shownNtuIds is kept, so books already reported under another rank are not reported
        // again; an out-of-range i throws from get.
        recyclerView?.scrollToPosition(0)
        val rankList:List<Book>? = rankResult?.books?.get(i)?.bookList
        rankList?.let {
            adapter?.setData(rankList,gender,rankResult?.books?.get(i)?.description)
        }
        needsRefresh = true
    }

    override fun onResume() {
        super.onResume()
        if (!hasData)
            return
        adapter?.refresh()
        recyclerView?.let { recycler ->
            layoutManager?.let {
                ExposureUtils.checkExposure(recycler,it,itemCallback)
            }
        }
    }

}
