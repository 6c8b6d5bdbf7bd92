/*
 * Shows a module's books in a horizontal list and records book impressions. RecordHelper is
 * attached to this view and reports visibility through onItemVisibilityChanged. That callback logs
 * a SHOW action once per visible stint, using each Book's isRecord flag to skip repeats. Record
 * passes are started by scroll idle, onResume and onRcyScrollIdle. Detaching and clearRecordState
 * reset the flags so books are reported again.
 */
package com.daltedex.literaturemodule.book.store.flow.view

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.ReadingRecorder
import com.daltedex.extensions.postDelayedOnLifecycle
import com.daltedex.library.adapter.MultiTypeAdapter
import com.daltedex.library.utils.DensityUtils
import com.daltedex.library.view.record.JLRecordLinearLayoutView
import com.daltedex.library.view.record.RecordCallback
import com.daltedex.library.view.record.RecordHelper
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.store.StoreReadHelper
import com.daltedex.literaturemodule.book.store.flow.adapter.SpacingItemDecoration
import com.daltedex.literaturemodule.book.store.flow.adapter.StoreNormalLinearBinder
import com.daltedex.literaturemodule.book.store.flow.listener.ItemCallback
import com.daltedex.literaturemodule.book.store.flow.model2.FlowModule
import com.daltedex.literaturemodule.data.db.entity.Book
import kotlinx.android.synthetic.main.view_item_store_flow_top_picks.view.*

class StoreFlowTopPicksView : JLRecordLinearLayoutView ,RecordCallback{
    companion object {

    }
    // Created lazily on first use, which is the attach call in initViews.
    private val mRecordHelper: RecordHelper by lazy { RecordHelper() }
    private var storeBinder: StoreNormalLinearBinder?=null
    private var adapter: MultiTypeAdapter?= null

    // Exposes the same adapter field. Setting it changes what bindData fills and what the
    // visibility callbacks read.
    var mCateStyleAdapter: MultiTypeAdapter?
        get() = adapter
        set(value) {
            this.adapter = value
        }
    private var moduleItem: FlowModule?=null

    constructor(context: Context) : this(context,null)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        View.inflate(context, R.layout.view_item_store_flow_top_picks, this)
        initLayout()
        initViews()
    }


    private fun initLayout() {
    }

    private fun initViews() {
        mRecordHelper.attach(this)
        rcy_book_store_horizontal?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // A record pass runs only once scrolling settles, tagged with the bound module's
                // name.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    mRecordHelper.recordCategory(recyclerView,moduleItem?.moduleName)
                }
            }
        })
        adapter = MultiTypeAdapter()

        // The binder's onItemRemoved callback hands the book to StoreReadHelper.toRead.
        storeBinder= StoreNormalLinearBinder(context, "popular_picks", object : ItemCallback<Book> {
            override fun onItemRemoved(item: Book) {
                StoreReadHelper.toRead(item, getContext())
            }
        })
        adapter?.set(Book::class.java, storeBinder!!)

        rcy_book_store_horizontal?.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false).apply {
            initialPrefetchItemCount = 3

        }
        // This guard keeps repeated setup from stacking spacing decorations.
        if (rcy_book_store_horizontal?.itemDecorationCount==0){
            rcy_book_store_horizontal.addItemDecoration(SpacingItemDecoration(DensityUtils.dp2px(16f), DensityUtils.dp2px(16f), DensityUtils.dp2px(10f)))
        }
        rcy_book_store_horizontal?.adapter=adapter

    }

    fun bindData(item: FlowModule,pos:Int){
        moduleItem=item
        tv_module_title?.text = item.moduleTitle
        // A null book list becomes an empty list. toList gives the adapter its own copy of the
        // books.
        adapter?.items=item.books?.toList()?: emptyList()
        adapter?.notifyDataSetChanged()

    }

    fun onResume(categoryName: String?) {
        // After 200ms the pass runs only if the view is still visible then; onRcyScrollIdle skips
        // that check.
        rcy_book_store_horizontal?.postDelayedOnLifecycle(200L) {
            if (mVisible) {
                mRecordHelper.recordCategory(rcy_book_store_horizontal, categoryName)
            }
        }
    }

    override fun onViewAttached() {
        mVisible = true

    }

    override fun onViewDetached() {
        mVisible = false
        // Clearing the flags means books shown again after reattach are reported again.
        adapter?.items?.let {
            it.forEach {
                if (it is Book)
                    it.isRecord = false
            }
        }
    }

    override fun onItemVisibilityChanged(visible: Boolean, position: Int, category: String?) {

        adapter?.items?.let {
            // Positions past the list end and items that are not Book are ignored.
            if (position < it.size) {
                val item = it[position]
                if (item is Book) {
                    if (visible) { //从不可见to可见
                        // isRecord stays true until the book leaves view, so each visible stint is
                        // reported at most once.
                        if (!item.isRecord) {
                            ReadingRecorder.recordReadAction(NtuAction.SHOW, item.bookId, item.ntuModel)
                            item.isRecord = true
                        }

                    }else{// 可见 to不可见
                        item.isRecord = false
                    }
                }
            }
        }

    }



    // The category argument is not used; every Book's flag is reset.
    override fun clearRecordState(category: String?) {
        adapter?.items?.let {
            it.forEach {
                if (it is Book)
                    it.isRecord = false
            }
        }
    }

    fun onRcyScrollIdle(categoryName: String?) {
        rcy_book_store_horizontal?.postDelayedOnLifecycle(200L) {
            mRecordHelper.recordCategory(rcy_book_store_horizontal, categoryName)
        }
    }


}
