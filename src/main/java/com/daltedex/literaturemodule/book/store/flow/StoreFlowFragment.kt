package com.daltedex.literaturemodule.book.store.flow

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cloud.noveltracer.NtuEntrance
import com.cloud.noveltracer.NtuLayout
import com.cloud.noveltracer.NtuModelBuilder
import com.daltedex.library.adapter.MultiTypeAdapter
import com.daltedex.library.analytics.EventReporter
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.store.StoreBaseFragment
import com.daltedex.literaturemodule.book.store.flow.adapter.NewArrivalsAdapter
import com.daltedex.literaturemodule.book.store.flow.adapter.RankAdapter
import com.daltedex.literaturemodule.book.store.flow.adapter.StoreFlowFeedsBinder
import com.daltedex.literaturemodule.book.store.flow.adapter.TopPicksAdapter
import com.daltedex.literaturemodule.book.store.flow.adapter.YouMayLikeTagsAdapter
import com.daltedex.literaturemodule.book.store.flow.contract.StoreFlowDataView
import com.daltedex.literaturemodule.book.store.flow.contract.StoreFlowResumeView
import com.daltedex.literaturemodule.book.store.flow.listener.FeedInitializer
import com.daltedex.literaturemodule.book.store.flow.model.YouMayLikeModel
import com.daltedex.literaturemodule.book.store.flow.model2.FlowModule
import com.daltedex.literaturemodule.book.store.flow.model2.SearchSelectBean
import com.daltedex.literaturemodule.book.store.flow.presenter.StoreFlowPresenter
import com.daltedex.literaturemodule.book.store.flow.view.StoreFlowYouMayLikeTagsView
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.global.base.page.ErrorFragment
import com.daltedex.literaturemodule.global.base.page.PageListener
import com.daltedex.literaturemodule.utils.FragmentUtils

/**
 * The store tab for English and Spanish: one list of feed modules (top picks, rankings, new
 * arrivals, you-may-like tags and books) loaded through StoreFlowPresenter.
 */
class StoreFlowFragment : StoreBaseFragment<StoreFlowResumeView>(), StoreFlowDataView, PageListener, FeedInitializer {

    private var containerView: ViewGroup? = null
    private var recycler: RecyclerView? = null
    private var errorLayout: View? = null
    private var searchEntry: TextView? = null
    private val modules = ArrayList<FlowModule>()
    private var feedsBinder: StoreFlowFeedsBinder? = null
    private var adapter: MultiTypeAdapter? = null

    override fun getPresenterClass(): Class<out StoreFlowResumeView> = StoreFlowPresenter::class.java

    override fun getLayoutRes(): Int = R.layout.frag_store_flow

    override fun getTicketContainer(): ViewGroup? = containerView

    override fun initViews() {
        val root = view ?: return
        containerView = root.findViewById(R.id.root_view)
        recycler = root.findViewById(R.id.recycler)
        errorLayout = root.findViewById(R.id.error_layout)
        searchEntry = root.findViewById(R.id.iv_search)
        searchEntry?.setOnClickListener { v ->
            EventReporter.reportValue("path_book_city", "key_search_click", "click")
            val model = NtuModelBuilder.create(NtuEntrance.STORE_MALE_TAB_QUERY, NtuLayout.SEARCH_BOX).build()
            ActivityLauncher.startSearch(v.context, "discover", referrer = model.ntu)
        }
        val ctx = root.context
        val feeds = StoreFlowFeedsBinder(ctx, true)
        feedsBinder = feeds
        val multiAdapter = MultiTypeAdapter()
        multiAdapter.typeOf(FlowModule::class.java)
                .createMultiEndpoint(TopPicksAdapter(ctx), RankAdapter(ctx), NewArrivalsAdapter(ctx), YouMayLikeTagsAdapter(ctx), feeds)
                .withClassLinker { _, item ->
                    when (item.moduleName) {
                        "ranking" -> RankAdapter::class
                        "new_arrivals" -> NewArrivalsAdapter::class
                        "you_might_like_tags" -> YouMayLikeTagsAdapter::class
                        "you_might_like" -> StoreFlowFeedsBinder::class
                        else -> TopPicksAdapter::class
                    }
                }
        multiAdapter.items = modules
        adapter = multiAdapter
        recycler?.layoutManager = LinearLayoutManager(ctx)
        recycler?.adapter = multiAdapter
        // a tag or filter chosen in the you-may-like tags asks this fragment for the feed again
        recycler?.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) {
                view.findViewById<StoreFlowYouMayLikeTagsView>(R.id.view_you_may_like_tags)?.setStickyData(this@StoreFlowFragment)
            }

            override fun onChildViewDetachedFromWindow(view: View) {}
        })
        load(false)
    }

    private fun load(autoRefresh: Boolean) {
        if (modules.isEmpty()) showLoading()
        (presenter as? StoreFlowPresenter)?.let {
            it.bindView()
            it.setRefreshing(autoRefresh)
            // the ranked titles feed the search entry
            it.onLoadFailed()
        }
    }

    /** The home tab asks for a reload when it is tapped again. */
    override fun refreshContent() {
        recycler?.scrollToPosition(0)
        load(true)
    }

    /** Scrolls to the you-may-like module. */
    fun showYouMayLike() {
        val index = modules.indexOfFirst { it.moduleName == "you_might_like" }
        if (index >= 0) {
            (recycler?.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(index, 0)
        }
    }

    override fun showBanners(modules: ArrayList<FlowModule>?) {
        dismissLoading()
        if (modules.isNullOrEmpty()) {
            if (this.modules.isEmpty()) showError()
            return
        }
        errorLayout?.visibility = View.GONE
        this.modules.clear()
        this.modules.addAll(modules)
        adapter?.notifyDataSetChanged()
    }

    /** The you-may-like feed again from its first page, for the tag and filter now chosen. */
    override fun initFeeds(refresh: Boolean, tabIndex: Int) {
        val books = YouMayLikeModel.getFirstPage()
        modules.firstOrNull { it.moduleName == "you_might_like" }?.books = books
        feedsBinder?.getViewHolder()?.feedsView?.setNewData(books)
    }

    override fun showBooks(books: ArrayList<Book>) {
        feedsBinder?.getViewHolder()?.feedsView?.setNewData(books)
    }

    override fun showRankList(rankList: List<SearchSelectBean>?) {
        val title = rankList?.firstOrNull()?.bookTitle
        if (!title.isNullOrEmpty()) searchEntry?.hint = title
    }

    private fun showError() {
        errorLayout?.visibility = View.VISIBLE
        FragmentUtils.replaceFragment(childFragmentManager, R.id.error_layout, ErrorFragment.newInstance(this))
    }

    override fun onPageResumed() {
        errorLayout?.visibility = View.GONE
        load(false)
    }

    override fun onResume() {
        super.onResume()
        presenter?.checkRefreshOnResume()
        // The adapter's start() runs the rows' resume work and resume() their pause work.
        adapter?.start()
    }

    override fun onPause() {
        super.onPause()
        adapter?.resume()
    }

    override fun onDestroy() {
        super.onDestroy()
        adapter?.destroy()
    }
}
