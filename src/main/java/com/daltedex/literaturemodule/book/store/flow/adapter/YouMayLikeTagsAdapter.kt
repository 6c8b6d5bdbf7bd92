/*
 * Drives the you-may-like tags section by inflating a StoreFlowYouMayLikeTagsView and binding the
 * FlowModule to it. Only the most recently bound holder is kept. The start, detach, destroy and
 * visibility callbacks are forwarded to its view; the first three pass null as their argument.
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
import com.daltedex.literaturemodule.book.store.flow.view.StoreFlowYouMayLikeTagsView

class YouMayLikeTagsAdapter constructor(context: Context) : ViewInflatingDelegate<FlowModule, YouMayLikeTagsAdapter.YouMayLikeTagsViewHolder>() {

    /**
     * Other code can read this, but only bindViewHolder sets it. Until the first bind it is null,
     * so the safe calls skip every forwarded callback.
     */
    var youMayLikeHolder: YouMayLikeTagsViewHolder? = null
        private set

    override fun onStart() {
        youMayLikeHolder?.youMayLikeTagsView?.onTagsReset(null)
    }

    override fun onDetachedFromAdapter() {
        youMayLikeHolder?.youMayLikeTagsView?.onTagsExposed(null)
    }

    override fun onDestroyed() {
        youMayLikeHolder?.youMayLikeTagsView?.onTagsShown(null)
    }

    override fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup): YouMayLikeTagsViewHolder {
        val view = inflater.inflate(R.layout.layout_store_flow_you_may_like_tags, parent, false)
        return YouMayLikeTagsViewHolder(view)
    }

    override fun bindViewHolder(holder: YouMayLikeTagsViewHolder, item: FlowModule, position: Int) {
        this.youMayLikeHolder = holder
        holder.youMayLikeTagsView?.bind(item)
    }

    override fun onVisibilityChanged(visible: Boolean) {
        // Passes the visibility flag through unchanged. Unlike the other callbacks, this one
        // carries a real value instead of null.
        youMayLikeHolder?.youMayLikeTagsView?.onVisibilityChanged(visible)
    }

    class YouMayLikeTagsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * itemView is the view handed to the RecyclerView.ViewHolder constructor, so this lookup
         * searches the same view as the constructor parameter.
         */
        val youMayLikeTagsView = itemView.findViewById<StoreFlowYouMayLikeTagsView>(R.id.view_you_may_like_tags)
    }
}
