/*
 * Drives the top-picks section of the store flow list by inflating a StoreFlowTopPicksView for
 * each FlowModule. Every bound holder is recorded under its module title. The start, detach and
 * destroy callbacks walk that map and call clearRecordState, onRcyScrollIdle and onResume in turn
 * on each view, passing the view's title.
 */
package com.daltedex.literaturemodule.book.store.flow.adapter

import android.content.Context
import android.util.ArrayMap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.daltedex.library.adapter.ViewInflatingDelegate
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.store.flow.model2.FlowModule
import com.daltedex.literaturemodule.book.store.flow.view.StoreFlowTopPicksView

class TopPicksAdapter(context: Context) : ViewInflatingDelegate<FlowModule, TopPicksAdapter.TopPicksViewHolder>() {
    /**
     * A null title is a valid key. A module whose title is already present replaces that holder.
     */
    private val holderMap = ArrayMap<String?, TopPicksViewHolder>()

    override fun onStart() {
        holderMap.iterator().forEach {
            it.value.topPicksView?.clearRecordState(it.key)
        }
    }

    override fun onDetachedFromAdapter() {
        holderMap.iterator().forEach {
            it.value.topPicksView?.onRcyScrollIdle(it.key)
        }    }

    override fun onDestroyed() {
        holderMap.iterator().forEach {
            it.value.topPicksView?.onResume(it.key)
        }
    }

    override fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup): TopPicksViewHolder {
        val view = inflater.inflate(R.layout.layout_store_flow_top_picks, parent, false)
        return TopPicksViewHolder(view)
    }

    override fun bindViewHolder(holder: TopPicksViewHolder, item: FlowModule, position: Int) {
        holderMap[item.moduleTitle] = holder
        // The position is shifted to one-based, so the first module (position 0) is bound with 1.
        holder.topPicksView?.bindData(item, position + 1)
    }

    class TopPicksViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val topPicksView = itemView.findViewById<StoreFlowTopPicksView>(R.id.view_top_picks)
    }
}
