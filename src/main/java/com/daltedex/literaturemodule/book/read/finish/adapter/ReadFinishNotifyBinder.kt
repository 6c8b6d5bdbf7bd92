/*
 * Shows the ongoing-update notice in the read-finish list. The holder's ReadFinishNotifyView gets
 * the module's ongoingNotify together with the source type, reader flag and tracking map given to
 * the constructor. Like the check-in binder, it remembers the last bound holder and module name so
 * the lifecycle callbacks can reach that view.
 */
package com.daltedex.literaturemodule.book.read.finish.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.daltedex.library.adapter.ViewInflatingDelegate
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.read.finish.view.ReadFinishNotifyView
import com.daltedex.literaturemodule.book.store.flow.model2.FlowModule

class ReadFinishNotifyBinder(context: Context, private val sourceType: Int, private val fromReader: Boolean,
                             private val trackParams: MutableMap<String, Any>?)
    : ViewInflatingDelegate<FlowModule, ReadFinishNotifyBinder.NotifyHolder>() {

    class NotifyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val notifyView: ReadFinishNotifyView? = itemView.findViewById(R.id.view_ongoing_notify)
    }

    private var currentHolder: NotifyHolder? = null
    private var currentItemId: String? = null

    override fun onStart() {
        currentHolder?.notifyView?.onPause(currentItemId)
    }

    override fun onDestroyed() {
        currentHolder?.notifyView?.onResume(currentItemId)
    }

    override fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup): NotifyHolder {
        val view = inflater.inflate(R.layout.layout_read_finish_notify_binder, parent, false)
        return NotifyHolder(view)
    }

    override fun bindViewHolder(holder: NotifyHolder, data: FlowModule, position: Int) {
        currentHolder = holder
        // moduleName is the module type copied in by ReadFinishPresenter.fillBookDetails, so every
        // module of one type gives the same id here.
        currentItemId = data.moduleName

        // When ongoingNotify is null, the view is not rebound and keeps its earlier content.
        data.ongoingNotify?.run {
            holder.notifyView?.bindOngoingInfo(this, sourceType, fromReader, trackParams)
        }
    }

    override fun onDetachedFromAdapter() {
    }

}
