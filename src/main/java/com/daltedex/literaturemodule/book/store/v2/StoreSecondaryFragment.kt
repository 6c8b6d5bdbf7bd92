/*
 * Shows one tab's book list in a RecyclerView and loads further pages into it. newInstance packs
 * the tab id, kind and optional preloaded entities into arguments, and onCreate reads them back.
 * initViews builds the list and reports a page-show event, then initData shows the preloaded
 * entities or asks the presenter to load the tab. Results arrive through replaceSecondaryBooks for
 * a full list, appendSecondaryBooks for one more page, and showSecondaryError or
 * showSecondaryLoading on failure.
 */
package com.daltedex.literaturemodule.book.store.v2

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.mvp.fragment.BaseMvpFragment
import com.daltedex.library.utils.HandlerUtils
import com.daltedex.library.utils.PrefsManager
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.store.v2.adapter.StoreSecondaryContentAdapter
import com.daltedex.literaturemodule.book.store.v2.contract.StoreLabelCallback
import com.daltedex.literaturemodule.book.store.v2.contract.StoreSecondaryListView
import com.daltedex.literaturemodule.book.store.v2.data.StoreSecondaryEntity
import com.daltedex.literaturemodule.book.store.v2.presenter.StoreSecondaryPresenter
import com.daltedex.literaturemodule.global.base.page.ErrorFragment
import com.daltedex.literaturemodule.global.base.page.PageListener
import com.daltedex.literaturemodule.record.NtuLinearlayoutManager
import com.daltedex.literaturemodule.utils.FragmentUtils
import com.daltedex.literaturemodule.view.LoadMoreFooterView
import kotlinx.android.synthetic.main.fragment_store_secondary.*

class StoreSecondaryFragment : BaseMvpFragment<StoreLabelCallback>(), StoreSecondaryListView, PageListener {
    private var contentAdapter: StoreSecondaryContentAdapter? = null
    private var entities: List<StoreSecondaryEntity>? = null
    private var layoutManager: NtuLinearlayoutManager? = null
    private var recyclerView: RecyclerView? = null
    private var tabId = -1
    private var lastNtu: String? = null
    private var moreBookSize = 0
    private var kind = "new_book"

    // Load-more is wired only when the "key_personalized_switch" preference is 1, which is also
    // its default. Each load-more request goes to presenter.hideLabels.
    private fun setupRecyclerView() {
        val rv = requireView().findViewById<View>(R.id.frag_store_secondary) as RecyclerView
        val data = ArrayList<StoreSecondaryEntity>()
        val adapter = StoreSecondaryContentAdapter(data, childFragmentManager, tabId, kind)
        contentAdapter = adapter
        adapter.setLoadMoreView(LoadMoreFooterView())
        if (PrefsManager.getInstance().getInt("key_personalized_switch", 1) == 1) {
            adapter.setEnableLoadMore(true)
            adapter.setOnLoadMoreListener(BaseQuickAdapter.RequestLoadMoreListener {
                presenter?.hideLabels()
            }, rv)
        }
        recyclerView = rv
        val ntuLinearlayoutManager = NtuLinearlayoutManager(context, rv)
        this.layoutManager = ntuLinearlayoutManager
        rv.layoutManager = ntuLinearlayoutManager
        rv.adapter = adapter
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_store_secondary
    }

    override fun getPresenterClass(): Class<out StoreLabelCallback> {
        return StoreSecondaryPresenter::class.java
    }


    // A null page still ends the load-more state. When last is true the adapter stops asking for
    // more pages.
    override fun appendSecondaryBooks(books: List<StoreSecondaryEntity>?, last: Boolean) {
        if (books != null) {
            contentAdapter?.addData(books)
        }
        if (last) {
            contentAdapter?.loadMoreEnd()
        } else {
            contentAdapter?.loadMoreComplete()
        }
    }

    override fun initViews() {
        super.initViews()
        setupRecyclerView()
        // Any kind other than exactly "new_book" is reported under the finish-book path.
        if (kind == "new_book") {
            EventReporter.reportValue("path_new_book_page", "key_page_show", "show_$tabId")
        } else {
            EventReporter.reportValue("path_finish_book_page", "key_page_show", "show_$tabId")
        }
    }

    override fun initData() {
        loadData()
    }

    // Drops the final item, as the activity does for preloaded data, so 5 books show as 4. An
    // empty list makes take throw, because the count becomes -1.
    override fun replaceSecondaryBooks(books: List<StoreSecondaryEntity>) {
        dismissLoading()
        frag_container.visibility = View.GONE
        val subList = books.take(books.size - 1)
        contentAdapter?.setNewData(subList)
    }

    // Preloaded entities were already trimmed by the activity and are shown without a request.
    // Otherwise showLoading is posted to run after the current pass.
    fun loadData() {
        if (entities == null) {
            HandlerUtils.getMainHandler().post { showLoading() }
            presenter?.onLabelLoaded(tabId, kind)
        } else {
            contentAdapter?.setNewData(this.entities!!)
        }
    }

    fun getContentAdapter(): StoreSecondaryContentAdapter? {
        return contentAdapter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.run {
            // A missing tab id stays -1 and a missing kind keeps "new_book". Entities are absent
            // when newInstance got null, which makes loadData fetch instead.
            tabId = getInt(ARG_TAB_ID, -1)
            entities = getParcelableArrayList(dataKey)
            lastNtu = getString(ARG_TAB_LAST_NTU)
            moreBookSize = getInt(moreBookSizeKey, 0)
            getString(ARG_TAB_KIND)?.let { kind = it }
        }
        presenter?.onLabelSelected(lastNtu, moreBookSize)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        layoutManager?.onResume()
    }

    override fun showSecondaryError() {
        // Does nothing before setupRecyclerView has set recyclerView.
        recyclerView?.post {
            contentAdapter?.loadMoreFail()
        }
    }

    override fun onPageResumed() {
        showLoading()
        presenter?.onLabelLoaded(tabId, kind)
    }

    // Shows the error page in frag_container. The dismiss is queued on the same main handler as
    // loadData's showLoading, so it cannot run before a loading call that is still pending.
    override fun showSecondaryLoading() {
        HandlerUtils.getMainHandler().post { dismissLoading() }
        frag_container.visibility = View.VISIBLE
        showFragment(ErrorFragment.newInstance(this))
    }

    private fun showFragment(fragment: Fragment) {
        FragmentUtils.replaceFragment(this.childFragmentManager, R.id.frag_container, fragment)
    }

    companion object {
        private var dataKey = "tab_data"
        private var moreBookSizeKey = "tab_more_book_size"
        private const val ARG_TAB_ID: String = "tab_id"
        private const val ARG_TAB_KIND: String = "tab_kind"
        private const val ARG_TAB_LAST_NTU: String = "tab_last_ntu"

        /**
         * Null lastNtu and entities are left out of the bundle. Entities are copied because
         * putParcelableArrayList accepts only an ArrayList.
         */
        fun newInstance(tabId: Int, kind: String, entities: List<StoreSecondaryEntity>?, lastNtu: String?, moreBookSize: Int): StoreSecondaryFragment {
            val fragment = StoreSecondaryFragment()
            fragment.arguments = Bundle().apply {
                putInt(ARG_TAB_ID, tabId)
                putString(ARG_TAB_KIND, kind)
                if (lastNtu != null) {
                    putString(ARG_TAB_LAST_NTU, lastNtu)
                }
                putInt(moreBookSizeKey, moreBookSize)
                if (entities != null) {
                    putParcelableArrayList(dataKey, ArrayList(entities))
                }
            }
            return fragment
        }
    }

}
