/*
 * Shows one page of a ranking card as a horizontal grid of books, two per column, and reports
 * which books come into view. bind stores the FlowRankItem and module name, fills the adapter,
 * gives StoreFlowRankPageItemBinder the rank type and rebuilds the grid for the current book
 * count. Exposure works through mRecordHelper and each Book's isRecord flag when the grid stops
 * scrolling, on resume and on idle. After each attach, the first idle report also redraws explored
 * books that carry no hot tag.
 */
package com.daltedex.literaturemodule.book.store.flow.view

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.ReadingRecorder
import com.daltedex.extensions.postDelayedOnLifecycle
import com.daltedex.library.adapter.MultiTypeAdapter
import com.daltedex.library.utils.DensityUtils
import com.daltedex.library.utils.PreferenceStore
import com.daltedex.library.view.record.JLRecordFrameLayoutView
import com.daltedex.library.view.record.RecordHelper
import com.daltedex.library.view.record.RecordView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.store.StoreReadHelper
import com.daltedex.literaturemodule.book.store.flow.adapter.FirstColumnSpacingItemDecoration
import com.daltedex.literaturemodule.book.store.flow.adapter.StoreFlowRankPageItemBinder
import com.daltedex.literaturemodule.book.store.flow.listener.ItemCallback
import com.daltedex.literaturemodule.book.store.flow.model2.FlowRankItem
import com.daltedex.literaturemodule.data.db.entity.Book
import kotlin.math.ceil

/**
 * 书城榜单卡片中的分页视图（实现 RecordView 参与曝光上报）
 */
class StoreFlowRankPageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : JLRecordFrameLayoutView(context, attrs), RecordView {

    /**
     * Last bound rank page; bind fills the adapter from its books, so the grid's content follows
     * this value.
     */
    private var item: FlowRankItem? = null

    private var itemBinder: StoreFlowRankPageItemBinder? = null
    /**
     * Set on every attach and cleared by the first idle report after it, so the refresh in
     * reportCategoryOnIdle runs once per attach.
     */
    private var needsAutoScroll = false
    /**
     * Category passed to mRecordHelper when the grid stops scrolling; null until bind.
     */
    private var moduleName: String? = null
    private var adapter: MultiTypeAdapter? = null
    private val mRecordHelper by lazy { RecordHelper() }
    override fun onViewAttached() {
        needsAutoScroll = true
        mVisible = true
    }

    override fun onViewDetached() {
        mVisible = false
        adapter?.items?.forEach {
            if (it is Book) {
                it.isRecord = false
            }
        }
    }

    /**
     * Records a SHOW action for the book at position the first time it becomes visible and sets
     * isRecord; going invisible clears the flag so a later reappearance records again. An
     * out-of-range position or non-Book item is ignored.
     */
    override fun onItemVisibilityChanged(visible: Boolean, position: Int, categoryName: String?) {
        adapter?.items?.let {
            if (position < it.size) {
                val item = it[position]
                if (item is Book) {
                    if (visible) {
                        if (!item.isRecord) {
                            ReadingRecorder.recordReadAction(
                                NtuAction.SHOW, item.bookId, item.ntuModel
                            )
                            item.isRecord = true
                        }
                    } else {
                        item.isRecord = false
                    }
                }
            }
        }
    }

    override fun clearRecords(categoryName: String?) {
        adapter?.items?.forEach {
            if (it is Book) {
                it.isRecord = false
            }
        }
    }

    init {
        PreferenceStore.getBoolean("HAS_RANK_PAGE_AUTO_SCROLLED", false)
        // Inflation must come before initScrollListener looks up rv_book_list, and the adapter
        // must exist before initItemBinder registers the binder into it.
        inflate(context, R.layout.view_store_rank_page_item, this)
        adapter = MultiTypeAdapter()
        initItemBinder()
        initScrollListener()
    }

    private fun setMHasAutoScrolled(rst: Boolean) {
        PreferenceStore.putBoolean("HAS_RANK_PAGE_AUTO_SCROLLED", rst)
    }

    private fun initScrollListener() {
        mRecordHelper.attach(this)
        findViewById<RecyclerView>(R.id.rv_book_list)?.run {
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(
                    recyclerView: RecyclerView,
                    newState: Int,
                ) {
                    super.onScrollStateChanged(recyclerView, newState)
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        // 滑动停止时上报埋点
                        mRecordHelper.reportRecyclerScroll(
                            recyclerView, moduleName
                        )
                    }
                }
            })
        }
    }

    private fun initItemBinder() {
        itemBinder = StoreFlowRankPageItemBinder(context, object : ItemCallback<Book> {
            override fun onItemRemoved(item: Book) {
                // Tapping a book opens it with StoreReadHelper.toRead, not the preview used by the
                // new-arrivals card.
                StoreReadHelper.toRead(item, context)
            }
        })
        itemBinder?.let {
            adapter?.set(Book::class.java, it)
        }
    }

    fun bind(item: FlowRankItem, position: Int, moduleName: String) {
        this.item = item
        this.moduleName = moduleName
        this.item?.let {
            // The adapter gets the books list itself rather than a copy; a null list leaves the
            // grid empty.
            adapter?.items = it.books ?: emptyList()
        }
        itemBinder?.run {
            // A null rank name is passed as an empty string.
            this.setRankType(item.rankName ?: "")
        }
        // In a horizontal grid the span count is the number of rows, so ceil(n / 2) rows fill two
        // columns; for example 5 books give 3 rows, with 3 books in the first column and 2 in the
        // second.
        val spanCount =
            ceil((item.books?.size ?: 0) / 2f).toInt()
        val decoration = FirstColumnSpacingItemDecoration(
            spanCount,
            DensityUtils.dp(16f),
            DensityUtils.dp(20f),
            DensityUtils.dp(20f)
        )

        // The layout manager is rebuilt on every bind because its span count depends on the
        // current number of books.
        findViewById<RecyclerView>(R.id.rv_book_list)?.run {
            layoutManager = GridLayoutManager(context, spanCount, RecyclerView.HORIZONTAL, false)
            adapter = this@StoreFlowRankPageView.adapter

            // Only the first decoration is added, so the grid does not gain extra spacing on each
            // bind.
            if (itemDecorationCount == 0) {
                addItemDecoration(decoration)
            }
        }
        adapter?.notifyDataSetChanged()
    }

    /**
     * The 200 ms lifecycle-bound delay lets the grid lay out first, and no report is made while
     * the page is detached.
     */
    override fun reportCategoryOnResume(categoryName: String?) {
        findViewById<RecyclerView>(R.id.rv_book_list)?.postDelayedOnLifecycle(
            200L
        ) {
            if (mVisible) {
                mRecordHelper.reportRecyclerScroll(
                    findViewById<RecyclerView>(R.id.rv_book_list), categoryName
                )
            }
        }
    }

    /**
     * Reports the visible books after 200 ms regardless of mVisible. On the first idle after an
     * attach, it also notifies each explored book without a hot title tag so that its row is
     * redrawn.
     */
    override fun reportCategoryOnIdle(categoryName: String?) {
        findViewById<RecyclerView>(R.id.rv_book_list)?.postDelayedOnLifecycle(
            200L
        ) {
            mRecordHelper.reportRecyclerScroll(
                findViewById<RecyclerView>(R.id.rv_book_list), categoryName
            )
            if (needsAutoScroll) {
                needsAutoScroll = false
                // 刷新已浏览且未带热门标签的条目
                adapter?.items?.forEachIndexed { index, item ->
                    if (item is Book) {
                        if (!item.isTitleHotTag && item.isExplored) {
                            adapter?.notifyItemChanged(index)
                        }
                    }
                }
            }
        }
    }

    companion object
}
