/*
 * Shows one store flow module as a vertical RecyclerView of books and turns each row's callbacks
 * into shelf additions, book opening and analytics reports. bind() fills the title, layout
 * margins, the analytics parameter map and the adapter items, while setNewData() only swaps the
 * items and toggles the empty view. The callbacks read the module and map stored by the latest
 * bind() at the moment they fire. Exposure tracking goes through RecordHelper, and each Book's
 * isRecord flag keeps a show event from being logged twice until that flag is cleared.
 */
package com.daltedex.literaturemodule.book.store.flow.view

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.ReadingRecorder
import com.daltedex.extensions.postDelayedOnLifecycle
import com.daltedex.library.adapter.MultiTypeAdapter
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.view.record.JLRecordLinearLayoutView
import com.daltedex.library.view.record.RecordHelper
import com.daltedex.library.view.record.RecordTarget
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.shelf.BookShelfManager
import com.daltedex.literaturemodule.book.store.StoreReadHelper
import com.daltedex.literaturemodule.book.store.flow.adapter.StoreFlowFeedsItemBinder
import com.daltedex.literaturemodule.book.store.flow.model2.FlowModule
import com.daltedex.literaturemodule.book.store.flow.listener.ItemCallback
import com.daltedex.literaturemodule.book.store.flow.model.YouMayLikeModel
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.utils.nightmode.setMarginTop
import kotlinx.android.synthetic.main.view_store_flow_feeds.view.*

class StoreFlowFeedsView : JLRecordLinearLayoutView, RecordTarget {

    private var module: FlowModule? = null
    // bind() replaces this with the caller's map by reference, so the keys written by the
    // callbacks below also appear in the caller's map.
    private var extraParams = mutableMapOf<String, Any>()

    var mFeedsAdapter: MultiTypeAdapter? = null
    private var itemBinder: StoreFlowFeedsItemBinder? = null
    // Created lazily on first access, which is the register call in setupViews.
    private val mRecordHelper: RecordHelper by lazy { RecordHelper() }

    constructor(context: Context, attrs: AttributeSet?): super(context, attrs) {
        inflate(context, R.layout.view_store_flow_feeds, this)
        setupViews()
    }

    constructor(context: Context): this(context, null)

    // The adapter must exist before the binder is registered on it, and the binder is registered
    // before the adapter is attached to the list.
    private fun setupViews() {
        mRecordHelper.register(this)
        mFeedsAdapter = MultiTypeAdapter()
        rcy_books?.run {
            itemAnimator = null
            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false).apply {
                // This only has an effect when this list is nested inside another scrolling
                // RecyclerView. In that case it prefetches three rows.
                initialPrefetchItemCount = 3
            }
        }
        itemBinder = StoreFlowFeedsItemBinder(context, object : ItemCallback<Book> {
            override fun onItemAdded(item: Book) {
                // Books already on the shelf are skipped entirely, so they are neither reported
                // nor added again.
                if (!item.shelfed) {
                    //埋点
                    if (TextUtils.equals(module?.moduleName, "other_also_read")) {
                        extraParams["recommend_bookid"] = item.bookId
                        extraParams["action"] = "add"
                        // The value is 1 for a book the user has finished and 0 otherwise.
                        extraParams["reading"] = if (item.isFinishedReading) 1 else 0
                        EventReporter.reportPath("Ongoing_recommend_click", extraParams)
                    } else {
                        EventReporter.reportPath("path_discover_add_to_library_click", mapOf("action" to "add", "bookid" to item.bookId))
                    }

                    BookShelfManager.addShelf(item)
                }
            }

            override fun onItemRemoved(item: Book) {
                // Opens the book for reading on every call. Only the other_also_read module also
                // reports the click, with action set to "book".
                StoreReadHelper.toRead(item, context)
                if (TextUtils.equals(module?.moduleName, "other_also_read")) {
                    extraParams["recommend_bookid"] = item.bookId
                    extraParams["action"] = "book"
                    extraParams["reading"] = if (item.isFinishedReading) 1 else 0
                    EventReporter.reportPath("Ongoing_recommend_click", extraParams)
                }
            }
        }).also {
            mFeedsAdapter?.set(Book::class.java, it)
        }
        rcy_books?.adapter = mFeedsAdapter
    }

    override fun onViewAttached() {
        mVisible = true
    }

    // Clearing the flags lets every book be recorded as shown again after the view reattaches.
    override fun onViewDetached() {
        mVisible = false
        mFeedsAdapter?.items?.forEach {
            if (it is Book) {
                it.isRecord = false
            }
        }
    }

    fun setNewData(items: List<Book>?) {
        mFeedsAdapter?.items = items.orEmpty()
        mFeedsAdapter?.notifyDataSetChanged()
        // A null list and an empty list both show the empty placeholder.
        if (items.isNullOrEmpty()) {
            ll_yml_empty?.visibility = View.VISIBLE
        } else {
            ll_yml_empty?.visibility = View.GONE
        }
    }

    fun bind(item: FlowModule, index: Int, removeMargin: Boolean, extraParams: MutableMap<String, Any>?) {
        this.module = item
        tv_module_title?.text = item.moduleTitle
        // The compact layout needs both conditions. It hides the title, sets the list's top margin
        // to 0 and pulls the root up by 10.
        if (removeMargin && YouMayLikeModel.isReady()) {
            tv_module_title?.visibility = View.GONE
            rcy_books?.setMarginTop(0)
            root_view?.setMarginTop(-10)
        } else {
            tv_module_title?.visibility = View.VISIBLE
            rcy_books?.setMarginTop(-4)
            root_view?.setMarginTop(0)
        }
        // A null map keeps the map from the previous bind.
        if (extraParams != null) {
            this.extraParams = extraParams
        }
        if (TextUtils.equals(item.moduleName, "other_also_read")) {
            EventReporter.reportPath("Ongoing_recommend_show", this.extraParams)
            tv_module_title?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
        } else {
            tv_module_title?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21f)
        }
        // A null module name becomes an empty source string.
        itemBinder?.source = item.moduleName ?: ""
        // toList makes a copy, so later changes to the module's book list do not reach the adapter
        // unless bind() runs again.
        val books = item.books?.toList() ?: emptyList()
        mFeedsAdapter?.items = books
        mFeedsAdapter?.notifyDataSetChanged()
        // bind() always hides the empty placeholder, even when the module has no books.
        ll_yml_empty?.visibility = View.GONE
    }

    override fun onRcyScrollIdle(categoryName: String?) {
        // The report waits 200 ms after the list stops scrolling and is tied to the view's
        // lifecycle.
        rcy_books?.postDelayedOnLifecycle(200) {
            mRecordHelper.reportCategoryShow(rcy_books, categoryName)
        }
    }

    override fun onResume(categoryName: String?) {
        rcy_books?.postDelayedOnLifecycle(200) {
            // Unlike onRcyScrollIdle, this checks visibility when the delayed report runs, so a
            // view detached in the meantime reports nothing.
            if (mVisible) {
                mRecordHelper.reportCategoryShow(rcy_books, categoryName)
            }
        }
    }

    override fun clearRecords(categoryName: String?) {
        mFeedsAdapter?.items?.forEach {
            if (it is Book) {
                it.isRecord = false
            }
        }
    }

    override fun onRecordChanged(shown: Boolean, position: Int, categoryName: String?) {
        mFeedsAdapter?.items?.let {
            // Positions at or beyond the current item count are ignored.
            if (position < it.size) {
                val obj = it[position]
                if (obj is Book) {
                    if (shown) {
                        // Deduplicates show events. If position 2 is reported shown twice, SHOW is
                        // recorded once. If it is then hidden and shown again, a second SHOW is
                        // recorded.
                        if (!obj.isRecord) {
                            ReadingRecorder.recordReadAction(NtuAction.SHOW, obj.bookId, obj.ntuModel)
                            obj.isRecord = true
                        }
                    } else {
                        obj.isRecord = false
                    }
                }
            }
        }
    }

    companion object

}
