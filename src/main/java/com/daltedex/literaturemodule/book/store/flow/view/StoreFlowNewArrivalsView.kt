/*
 * Shows a titled horizontal row of books for a store feed module and reports which of them come
 * into view. bind stores the FlowModule, sets the title and replaces the adapter's items with the
 * module's books, which StoreNormalLinearBinder renders. Exposure goes through mRecordHelper. It
 * is attached in initHorizontalList and handed the RecyclerView when scrolling settles, on resume
 * and on idle. Each Book's isRecord flag stops a SHOW action from being recorded twice while the
 * book stays visible, and detaching or clearRecords resets those flags so books count again later.
 */
package com.daltedex.literaturemodule.book.store.flow.view

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.ReadingRecorder
import com.daltedex.extensions.postDelayedOnLifecycle
import com.daltedex.library.adapter.MultiTypeAdapter
import com.daltedex.library.utils.DensityUtils
import com.daltedex.library.view.record.JLRecordLinearLayoutView
import com.daltedex.library.view.record.RecordHelper
import com.daltedex.library.view.record.RecordView
import com.daltedex.library.view.textview.ManropeExtraBoldTextView
import com.daltedex.library.view.textview.ManropeSemiBoldTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.store.StoreReadHelper
import com.daltedex.literaturemodule.book.store.flow.adapter.SpacingItemDecoration
import com.daltedex.literaturemodule.book.store.flow.adapter.StoreNormalLinearBinder
import com.daltedex.literaturemodule.book.store.flow.listener.ItemCallback
import com.daltedex.literaturemodule.book.store.flow.model2.FlowModule
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.utils.DoubleClickChecker

/**
 * 书城信息流中的新书卡片（实现 RecordView 参与曝光上报）
 */
class StoreFlowNewArrivalsView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : JLRecordLinearLayoutView(context, attrs), RecordView {

    /**
     * Created in initHorizontalList during init; the visibility callbacks read its items, so they
     * see books only after bind has filled it.
     */
    var mCateStyleAdapter: MultiTypeAdapter? = null
    private var normalBinder: StoreNormalLinearBinder? = null
    /**
     * Last module passed to bind; its moduleName is the category handed to mRecordHelper when the
     * row stops scrolling, and it is null before the first bind.
     */
    private var selectedItem: FlowModule? = null
    private val mRecordHelper by lazy { RecordHelper() }

    init {
        inflate(context, R.layout.view_item_store_flow_new_arrivals, this)
        initViewAllButton()
        initHorizontalList()
    }

    override fun onViewAttached() {
        mVisible = true
    }

    /**
     * Clears isRecord on every book so that after the card is attached again each visible book is
     * recorded as shown once more.
     */
    override fun onViewDetached() {
        mVisible = false
        mCateStyleAdapter?.items?.forEach {
            if (it is Book) {
                it.isRecord = false
            }
        }
    }

    /**
     * Records a SHOW action for the book at position the first time it becomes visible and sets
     * isRecord; going invisible clears the flag so a later reappearance records again. A position
     * at or beyond the item count, or a non-Book item, is ignored.
     */
    override fun onItemVisibilityChanged(
        visible: Boolean,
        position: Int,
        categoryName: String?
    ) {
        mCateStyleAdapter?.items?.let {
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
        mCateStyleAdapter?.items?.forEach {
            if (it is Book) {
                it.isRecord = false
            }
        }
    }

    private fun initViewAllButton() {
        findViewById<ManropeSemiBoldTextView>(R.id.tv_module_all)?.setOnClickListener {
            // A click within 500 ms of the previous one on this view is dropped, so the
            // new-arrivals screen is not opened twice.
            if (DoubleClickChecker.isDoubleClick(500L, it)) return@setOnClickListener
            ActivityLauncher.startStoreNewArrivals(context)
        }
    }

    private fun initHorizontalList() {
        // Attached before the list is set up so that the scroll listener below can report through
        // it.
        mRecordHelper.attach(this)
        val linearLayoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false).apply {
            // Lays out three items ahead when the row first appears inside the outer feed.
            initialPrefetchItemCount = 3
        }
        findViewById<RecyclerView>(R.id.rcy_book_store_horizontal)?.apply {
            layoutManager = linearLayoutManager
            // Checked so this card's spacing is added only once, even if setup reaches this list
            // again.
            if (itemDecorationCount == 0) {
                addItemDecoration(
                    SpacingItemDecoration(
                        DensityUtils.dp(16f),
                        DensityUtils.dp(16f),
                        DensityUtils.dp(10f)
                    )
                )
            }
            // 添加滑动监听器
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(
                    recyclerView: RecyclerView,
                    newState: Int
                ) {
                    super.onScrollStateChanged(recyclerView, newState)
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        // 滑动停止时上报埋点
                        mRecordHelper.reportRecyclerScroll(
                            recyclerView, selectedItem?.moduleName
                        )
                    }
                }
            })
        }
        mCateStyleAdapter = MultiTypeAdapter()
        // Books render as linear rows; the callback, despite its name, opens the tapped book in
        // preview reading.
        normalBinder = StoreNormalLinearBinder(context, "new_arrivals", object : ItemCallback<Book> {
            override fun onItemRemoved(item: Book) {
                StoreReadHelper.toPreviewRead(item, context)
            }
        })
        normalBinder?.let {
            mCateStyleAdapter?.set(Book::class.java, it)
        }

        findViewById<RecyclerView>(R.id.rcy_book_store_horizontal)?.setAdapter(mCateStyleAdapter)
    }

    /**
     * Waits 200 ms on the view's lifecycle so the row is laid out before reporting, and skips the
     * report while the card is detached.
     */
    override fun reportCategoryOnResume(categoryName: String?) {
        findViewById<RecyclerView>(R.id.rcy_book_store_horizontal)?.postDelayedOnLifecycle(
            200L
        ) {
            if (mVisible) {
                mRecordHelper.reportRecyclerScroll(
                    findViewById<RecyclerView>(R.id.rcy_book_store_horizontal), categoryName
                )
            }
        }
    }

    /**
     * Same delayed report as on resume, but without the mVisible check.
     */
    override fun reportCategoryOnIdle(categoryName: String?) {
        findViewById<RecyclerView>(R.id.rcy_book_store_horizontal)?.postDelayedOnLifecycle(
            200L
        ) {
            mRecordHelper.reportRecyclerScroll(
                findViewById<RecyclerView>(R.id.rcy_book_store_horizontal), categoryName
            )
        }
    }

    fun bind(item: FlowModule, position: Int) {
        selectedItem = item
        findViewById<ManropeExtraBoldTextView>(R.id.tv_module_title)?.run {
            text = item.moduleTitle
        }
        // toList gives the adapter its own list, so later changes to item.books do not alter what
        // is shown; a null list shows nothing, and notifyDataSetChanged is needed because the
        // whole list is replaced.
        mCateStyleAdapter?.items = item.books?.toList() ?: emptyList()
        mCateStyleAdapter?.notifyDataSetChanged()
    }

    companion object
}
