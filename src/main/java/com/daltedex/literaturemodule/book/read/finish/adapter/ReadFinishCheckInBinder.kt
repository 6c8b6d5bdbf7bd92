/*
 * Shows the sign-in status in the read-finish list. createViewHolder inflates the check-in layout,
 * and bindViewHolder fills it from WelfareManager rather than from the bound FlowModule. The
 * lifecycle callbacks act only on the view of the last holder bound.
 */
package com.daltedex.literaturemodule.book.read.finish.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.daltedex.library.adapter.ViewInflatingDelegate
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.read.finish.view.ReadFinishCheckInView
import com.daltedex.literaturemodule.book.store.flow.model2.FlowModule
import com.daltedex.literaturemodule.welfare.WelfareManager

class ReadFinishCheckInBinder(context: Context) : ViewInflatingDelegate<FlowModule, ReadFinishCheckInBinder.CheckInHolder>() {
    class CheckInHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val checkInView: ReadFinishCheckInView? = itemView.findViewById(R.id.view_check_in)
    }

    /**
     * Only the most recently bound holder and its module name are kept, so the lifecycle callbacks
     * reach that one view. Both stay null until the first bind, and the callbacks do nothing
     * before then.
     */
    private var currentHolder: CheckInHolder? = null
    private var currentItemId: String? = null

    override fun onStart() {
        currentHolder?.checkInView?.onPause(currentItemId)
    }

    override fun onDestroyed() {
        currentHolder?.checkInView?.onResume(currentItemId)
    }

    override fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup): CheckInHolder {
        val view = inflater.inflate(R.layout.layout_read_finish_check_in_binder, parent, false)
        return CheckInHolder(view)
    }

    override fun bindViewHolder(holder: CheckInHolder, data: FlowModule, position: Int) {
        currentHolder = holder
        currentItemId = data.moduleName

        // If there is no sign module or its signIns is null, the view is not updated and keeps
        // whatever it showed before.
        val checkInModule = WelfareManager.getSignModule()
        checkInModule?.signIns?.let {
            currentHolder?.checkInView?.showCheckIn(it)
        }
    }

    override fun onDetachedFromAdapter() {
    }
}
