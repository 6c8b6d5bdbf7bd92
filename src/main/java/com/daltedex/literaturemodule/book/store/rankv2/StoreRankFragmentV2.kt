/*
 * Displays one rank's books in a vertical RecyclerView and reports which books become visible.
 * initView builds the layout manager, the adapter and the scroll-state subscription. initData then
 * reads the arguments written by newInstance and gives the adapter a header item, one item per
 * book and, for most labels, a bottom item. Exposure is checked through
 * ExposureUtils.checkExposure with itemCallback at three points: the first layout pass, each time
 * the scroll stream reports SCROLL_STATE_IDLE, and on resume once data is loaded. All three checks
 * share the shownSids list, which getShownSids also returns.
 */
package com.daltedex.literaturemodule.book.store.rankv2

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
import com.daltedex.literaturemodule.book.store.rankv2.adapter.RankListAdapter
import com.daltedex.literaturemodule.book.store.rankv2.bean.BottomBean
import com.daltedex.literaturemodule.book.store.rankv2.bean.JumpParameter
import com.daltedex.literaturemodule.book.store.rankv2.bean.NewRankLabelsV2
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.utils.MultiItemData as AuthorBookItem
import com.daltedex.literaturemodule.utils.ExposureUtils
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * Shows one rank's book list and reports a SHOW event to NtuActionTracer for each book that becomes
 * visible, at most once per non-empty sid.
 */
class StoreRankFragmentV2 : BaseMvpFragment<IPresenter>(), IView {

    companion object {
        /**
         * Packs every argument into a Bundle under the keys initData reads back. books is copied
         * into an ArrayList because putParcelableArrayList needs one.
         */
        fun newInstance(
            gender: Int,
            rankLabels: NewRankLabelsV2,
            rankName: String?,
            books: List<Book>,
            description: String?,
            jumpParameter: JumpParameter?
            ): StoreRankFragmentV2 {
            val bundle = Bundle()
            bundle.putInt("KEY_GENDER", gender)
            bundle.putParcelable("KEY_LABELNAME", rankLabels)
            bundle.putString("key_rank_name", rankName)
            bundle.putParcelableArrayList("KEY_BOOKS", ArrayList(books))
            bundle.putString("KEY_DES", description)
            // The jump parameter is stored only when present, so initData reads null for it
            // otherwise.
            jumpParameter?.let {
                bundle.putParcelable("key_jump", it)
            }
            val fragment = StoreRankFragmentV2()
            fragment.arguments = bundle
            return fragment
        }
    }

    private var rankLabel: NewRankLabelsV2? = null

    private var labelName: String? = null

    private var rankName: String? = null

    private var jumpParameter: JumpParameter? = null

    /**
     * Sids already reported. onItemShow fills this list, and getShownSids returns this same list
     * instance.
     */
    private val shownSids = arrayListOf<String>()

    private val itemCallback = object : ExposureUtils.ExposureCallback<Book> {
        // Returns the px_100 dimension in pixels, resolved against the application context from
        // AppMaster rather than this fragment's context.
        override fun getMinVisibleHeight(): Int {
            return StringResources.getDimensionPixelSize(AppMaster.getInstance().mainAppContext, R.dimen.px_100)
        }

        override fun onViewShow(viewItem: View) {}

        override fun onItemShow(item: Book) {
            // Books with neither an ntu nor an nid value are never tracked.
            if (TextUtils.isEmpty(item.ntuModel.ntu) && TextUtils.isEmpty(item.ntuModel.nid)) {
                return
            }
            // A book with an empty sid is never added below, so it is tracked again each time it
            // is shown. A book with sid "abc" is tracked once and then skipped.
            if (!shownSids.contains(item.ntuModel.sid)) {
                NtuActionTracer.track(
                    NtuAction.SHOW, item.bookId,
                    item.ntuModel
                )
                val sid = item.ntuModel.sid
                if (!TextUtils.isEmpty(sid)) {
                    shownSids.add(item.ntuModel.sid)
                }
            }
        }

        // Maps a position to a book through the adapter, giving null while the adapter has not
        // been created yet.
        override fun getItem(i: Int): Book? {
            return adapter?.getItem(i)
        }

        override fun onFinish() {}

        override fun onError(e: Exception) {}
        // Reports no header or footer views and zero top and bottom offsets to ExposureUtils.
        override fun isHeaderView(view: View): Boolean {
            return false;
        }

        override fun isFooterView(view: View): Boolean {
            return false;
        }

        override fun getBottomOffset(): Int {
            return 0;
        }

        override fun getTopOffset(): Int {
            return 0;
        }
    }

    private var recyclerView: RecyclerView? = null

    private var adapter: RankListAdapter? = null

    private var gender: Int = 1

    /**
     * Stays true until the first layout pass runs the initial exposure check. It is cleared there
     * so that later layouts do not repeat the check.
     */
    private var scrollLayoutPending = true

    /**
     * Set at the end of initData. onResume rechecks exposure only after this, so a resume before
     * the data is set does nothing.
     */
    private var dataLoaded = false

    override fun registerPresenter(): Class<out IPresenter> {
        return BasePresenter::class.java
    }

    override fun initData() {

        // 1.get books & gender from arguments
        arguments?.run {
            // Missing books fall back to an empty list below, and a missing gender falls back to
            // 1.
            books = this.getParcelableArrayList("KEY_BOOKS")
            gender = this.getInt("KEY_GENDER", 1)
            description = this.getString("KEY_DES","")
            rankLabel = this.getParcelable("KEY_LABELNAME")
            labelName = rankLabel?.name
           var type = rankLabel?.type
            rankName = this.getString("key_rank_name")
            jumpParameter = this.getParcelable("key_jump")
        }


        if (books == null) {
            books = arrayListOf<Book>()
        }

        //    4.组装数据
        val data = ArrayList<AuthorBookItem<*>>()
        // Position 0 is a header item of type 0, each book follows as type 1, and the optional
        // bottom item is type 2. With 3 books and a bottom item, the adapter gets 5 items.
        data.add(AuthorBookItem("", 0))
        books?.forEach {
            data.add(AuthorBookItem(it, 1))
        }

        // Every label except the one named by this literal gets a bottom item carrying the gender,
        // label, rank name and jump parameter.
        if (labelName != "全部") {
            val bottomBean = BottomBean()

            bottomBean.gender = gender
            bottomBean.label = rankLabel
            bottomBean.rankName = rankName
            bottomBean.jumpParameter = jumpParameter

            data.add(AuthorBookItem(bottomBean, 2))
        }

        // The adapter is created in initView, so this fills the list only when initView has
        // already run. Otherwise the safe call skips it.
        adapter?.setData(data, gender, description)

        dataLoaded = true
    }

    override fun initView() {

        recyclerView = requireView().findViewById(R.id.layout_list_recycler)

        // Overrides onLayoutChildren so the first completed layout triggers an exposure check,
        // covering books that are visible before any scroll.
        layoutManager = object : LinearLayoutManager(context) {
            override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State) {
                super.onLayoutChildren(recycler, state)
                if (!scrollLayoutPending) {
                    return
                }
                scrollLayoutPending = false
                // recyclerView is assigned just above, before this layout manager is attached, so
                // the non-null assertion holds during layout.
                ExposureUtils.checkExposure(recyclerView!!, this, itemCallback)
            }
        }

        layoutManager?.apply {
            orientation = LinearLayoutManager.VERTICAL
        }

        recyclerView?.apply {
            setHasFixedSize(false)
            layoutManager = this@StoreRankFragmentV2.layoutManager
        }

        adapter = RankListAdapter()
        recyclerView?.adapter = this.adapter

        recyclerView?.let {
            // Exposure is checked only when an emitted Int equals SCROLL_STATE_IDLE. All other
            // values are ignored.
            com.jakewharton.rxbinding2.b.a.a.b.a(it).observeOn(AndroidSchedulers.mainThread()).subscribe(object :
                Observer<Int> {
                override fun onComplete() {
                }

                override fun onSubscribe(d: Disposable) {
                }

                override fun onNext(t: Int) {
                    if (t == RecyclerView.SCROLL_STATE_IDLE) {
                        (it.layoutManager as LinearLayoutManager).apply {
                            // A RuntimeException from the check is caught and ignored. The next
                            // idle state runs the check again.
                            try {
                                ExposureUtils.checkExposure(it, this, itemCallback)
                            } catch (e: RuntimeException) {
                            }
                        }
                    }
                }

                override fun onError(e: Throwable) {

                }

            })
        }
    }

    private var books: MutableList<Book>? = null
    private var description: String? = null
    private var layoutManager: LinearLayoutManager? = null

    override fun getLayoutId(): Int {
        return R.layout.layout_list_recycler_v2
    }

    override fun onResume() {
        super.onResume()
        if (dataLoaded) {
            // Refreshes the adapter's purchase records, then re-runs exposure with the same
            // callback so books visible on return are counted.
            adapter?.repeatSyncPurchaseRecord();
            recyclerView?.let {
                layoutManager?.let { manager -> ExposureUtils.checkExposure(it, manager, itemCallback) }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Returns the live list, not a copy, so callers see later additions, and anything they change
     * affects which sids are tracked again.
     */
    fun getShownSids(): MutableList<String> {
        return shownSids
    }
}
