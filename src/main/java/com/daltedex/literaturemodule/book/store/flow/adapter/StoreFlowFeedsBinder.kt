/*
 * Delegate that inflates one feeds layout per FlowModule item and binds the module into its
 * StoreFlowFeedsView. bindViewHolder records the bound holder and uses the module name as a key.
 * The onStart, onDetachedFromAdapter and onDestroyed hooks pass that key to the view, and they do
 * nothing until a bind has happened.
 */
package com.daltedex.literaturemodule.book.store.flow.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.daltedex.library.adapter.ViewInflatingDelegate
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.store.flow.model2.FlowModule
import com.daltedex.literaturemodule.book.store.flow.view.StoreFlowFeedsView

class StoreFlowFeedsBinder(
    context: Context,
    private val flag: Boolean,
    private val extraParams: Map<String, Any>? = null
) : ViewInflatingDelegate<FlowModule, StoreFlowFeedsBinder.FeedsViewHolder>() {

    /**
     * Only the most recently bound holder is kept, so if several feeds items exist, the lifecycle
     * hooks reach just the last one bound.
     */
    private var holder: FeedsViewHolder? = null
    private var feedsKey: String? = null

    fun getViewHolder(): FeedsViewHolder? {
        return holder
    }

    class FeedsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val feedsView = itemView.findViewById<StoreFlowFeedsView>(R.id.view_feeds)
    }

    override fun onStart() {
        // onStart maps to clearRecords, and the next two hooks map to onRcyScrollIdle and
        // onResume, each with the same key.
        holder?.feedsView?.clearRecords(feedsKey)
    }

    override fun onDetachedFromAdapter() {
        holder?.feedsView?.onRcyScrollIdle(feedsKey)
    }

    override fun onDestroyed() {
        holder?.feedsView?.onResume(feedsKey)
    }

    override fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup): FeedsViewHolder {
        val itemView = inflater.inflate(R.layout.layout_store_flow_feeds, parent, false)
        return FeedsViewHolder(itemView)
    }

    override fun bindViewHolder(holder: FeedsViewHolder, item: FlowModule, position: Int) {
        this.holder = holder
        this.feedsKey = item.moduleName
        // The view receives a one-based index, so position 0 becomes 1. extraParams is copied into
        // a new mutable map on every bind, and null is passed when it is absent.
        holder.feedsView?.bind(item, position + 1, flag, extraParams?.toMutableMap())
    }
}
