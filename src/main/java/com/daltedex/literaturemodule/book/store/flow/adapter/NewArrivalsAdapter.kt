/*
 * Drives the new-arrivals section of the store flow list. Each FlowModule is inflated into a
 * layout holding a StoreFlowNewArrivalsView and bound to it. Bound holders are remembered by
 * module title, so the start, detach and destroy callbacks can reach every tracked view, each view
 * getting its own title as the argument.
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
import com.daltedex.literaturemodule.book.store.flow.view.StoreFlowNewArrivalsView

class NewArrivalsAdapter constructor(context: Context) : ViewInflatingDelegate<FlowModule, NewArrivalsAdapter.NewArrivalsViewHolder>() {

    /**
     * The key is moduleTitle, which may be null. Binding a second module with the same title
     * overwrites the entry, so only the later holder gets lifecycle calls.
     */
    private val holderMap = ArrayMap<String?, NewArrivalsViewHolder>()


    override fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup): NewArrivalsViewHolder {
        val view = inflater.inflate(R.layout.layout_store_flow_new_arrivals, parent, false)
        return NewArrivalsViewHolder(view)
    }

    override fun onStart() {
        holderMap.iterator().forEach {
            it.value.newArrivalsView?.clearRecords(it.key)
        }
    }

    override fun onDetachedFromAdapter() {
        holderMap.iterator().forEach {
            it.value.newArrivalsView?.reportCategoryOnIdle(it.key)
        }
    }

    override fun onDestroyed() {
        holderMap.iterator().forEach {
            it.value.newArrivalsView?.reportCategoryOnResume(it.key)
        }
    }

    override fun bindViewHolder(holder: NewArrivalsViewHolder, item: FlowModule, position: Int) {
        holderMap[item.moduleTitle] = holder
        // Passes a one-based position: the module at adapter position 0 is bound with 1, and
        // position 4 with 5.
        holder.newArrivalsView?.bind(item, position + 1)
    }

    class NewArrivalsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val newArrivalsView = itemView.findViewById<StoreFlowNewArrivalsView>(R.id.view_new_arrivals)
    }
}
