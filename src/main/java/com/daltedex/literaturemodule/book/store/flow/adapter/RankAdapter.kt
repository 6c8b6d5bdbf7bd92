package com.daltedex.literaturemodule.book.store.flow.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.daltedex.library.adapter.ViewInflatingDelegate
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.store.flow.model2.FlowModule
import com.daltedex.literaturemodule.book.store.flow.view.StoreFlowRankView

class RankAdapter constructor(context: Context) : ViewInflatingDelegate<FlowModule, RankAdapter.RankViewHolder>() {
    private var moduleName: String? = null
    /**
     * Only one holder is tracked: the one most recently bound, until it is recycled. Every lifecycle call
     * goes to it, keyed by the last bound moduleName.
     */
    private var rankHolder: RankViewHolder? = null

    override fun onStart() {
        rankHolder?.rankView?.resetCategory(moduleName)
    }

    override fun onStop() {
        rankHolder?.rankView?.onCategorySelected(moduleName)
    }

    override fun onDetachedFromAdapter() {
        rankHolder?.rankView?.setCategory(moduleName)
    }

    override fun onDestroyed() {
        rankHolder?.rankView?.refreshCategory(moduleName)
    }

    override fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup): RankViewHolder {
        val view = inflater.inflate(R.layout.view_store_flow_rank, parent, false)
        return RankViewHolder(view)
    }

    override fun bindViewHolder(holder: RankViewHolder, item: FlowModule, position: Int) {
        rankHolder = holder
        // moduleName is taken from the JSON "module" field. The keyed adapters use moduleTitle
        // instead.
        moduleName = item.moduleName
        holder.rankView?.bindData(item)
    }

    override fun onViewRecycled(holder: RankViewHolder) {
        super.onViewRecycled(holder)
        // The tracked holder is dropped once recycled, so lifecycle calls do not reach its view
        // after the view is rebound to other data.
        if (rankHolder === holder) rankHolder = null
    }

    class RankViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val rankView = view.findViewById<StoreFlowRankView>(R.id.view_rank)
    }
}
