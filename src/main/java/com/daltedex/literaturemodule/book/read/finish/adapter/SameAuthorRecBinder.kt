/*
 * Shows the same-author recommendation module. bindViewHolder passes the whole FlowModule and the
 * tracking map to SameAuthorRecView.bindData. The adapter lifecycle callbacks then use the last
 * bound holder and its module name for the view's record and read-state calls.
 */
package com.daltedex.literaturemodule.book.read.finish.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.daltedex.library.adapter.ViewInflatingDelegate
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.read.finish.view.SameAuthorRecView
import com.daltedex.literaturemodule.book.store.flow.model2.FlowModule

class SameAuthorRecBinder(context: Context, private val trackParams: MutableMap<String, Any>?)
    : ViewInflatingDelegate<FlowModule, SameAuthorRecBinder.SameAuthorHolder>() {

    class SameAuthorHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val sameAuthorView: SameAuthorRecView? = itemView.findViewById(R.id.view_same_author)
    }

    private var currentHolder: SameAuthorHolder? = null
    private var currentItemId: String ? =  null

    /**
     * onStart clears the record, onDetachedFromAdapter ends it and onDestroyed refreshes the read
     * state, each keyed by the module name saved in bindViewHolder. Before any bind, all three do
     * nothing.
     */
    override fun onStart() {
        currentHolder?.sameAuthorView?.clearRecord(currentItemId)
    }

    override fun onDetachedFromAdapter() {
        currentHolder?.sameAuthorView?.onRecordEnd(currentItemId)
    }

    override fun onDestroyed() {
        currentHolder?.sameAuthorView?.refreshReadState(currentItemId)
    }

    override fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup): SameAuthorHolder {
        val view = inflater.inflate(R.layout.layout_read_finish_same_author_rec, parent, false)
        return SameAuthorHolder(view)
    }

    override fun bindViewHolder(holder: SameAuthorHolder, data: FlowModule, position: Int) {
        currentHolder = holder
        currentItemId = data.moduleName

        // When the module came through ReadFinishPresenter.fillBookDetails as same_author_rec, its
        // books already carry NTU models and the local shelf and read state.
        holder.sameAuthorView?.bindData(data, trackParams)
    }

}
