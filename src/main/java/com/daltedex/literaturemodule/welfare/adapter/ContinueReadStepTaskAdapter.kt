/*
 * Renders continue-reading step tasks. Each row gets a title and subtitle chosen by task type, a
 * reward amount, and an action button styled as finished or pending. Clicks on the action button
 * go to a callback stored by setCallback. The showActionButton value is fixed at construction and
 * hides or shows that button on every row alike.
 */
package com.daltedex.literaturemodule.welfare.adapter

import android.graphics.Color
import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.daltedex.library.utils.ResUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.utils.DoubleClickChecker
import com.daltedex.literaturemodule.welfare.bean.ContinueReadTask

class ContinueReadStepTaskAdapter(private val showActionButton: Boolean) :
    BaseQuickAdapter<ContinueReadTask, ContinueReadStepTaskViewHolder>(R.layout.item_continue_read_step_task) {

    /**
     * Null until setCallback runs. Clicks made before that are dropped without effect.
     */
    private var callback: ((ContinueReadTask) -> Unit)? = null

    fun setCallback(callback: (ContinueReadTask) -> Unit) {
        this.callback = callback
    }

    override fun convert(holder: ContinueReadStepTaskViewHolder, task: ContinueReadTask?) {
        task?.let {
            // "reading" tasks title on read minutes. Every other type titles on chapterLimit, and
            // only "bid" tasks name campBookName in the subtitle.
            if (it.type == "reading") {
                holder.title.text =
                    ResUtils.formatString(R.string.joy_welfare_247, it.getReadMins())
                holder.subTitle.text = ResUtils.getString2(R.string.joy_welfare_245)
            } else {
                holder.title.text =
                    ResUtils.formatString(R.string.joy_welfare_244, it.chapterLimit)
                if (it.type == "bid") {
                    holder.subTitle.text =
                        ResUtils.formatString(R.string.joy_welfare_246, it.campBookName)
                } else {
                    holder.subTitle.text = ResUtils.getString2(R.string.joy_welfare_245)
                }
            }
            holder.coins.text = "+" + it.rewardNum
            // Finished tasks dim the whole row to half alpha. The else branch resets alpha and
            // button style, because a recycled holder may still carry the finished look.
            if (it.isFinished == 1) {
                holder.rootLayout.alpha = 0.5f
                holder.action.text = ResUtils.getString2(R.string.joy_welfare_117)
                holder.action.setTextColor(Color.parseColor("#A1A1A1"))
                holder.action.setBackgroundResource(R.drawable.shape_welfare_special_tomorrow)
            } else {
                holder.rootLayout.alpha = 1f
                holder.action.text = ResUtils.getString2(R.string.joy_welfare_109)
                holder.action.setTextColor(Color.parseColor("#FFFFFF"))
                holder.action.setBackgroundResource(R.drawable.shape_welfare_special_go)
            }
            if (showActionButton) {
                holder.action.visibility = View.VISIBLE
            } else {
                holder.action.visibility = View.GONE
            }
            // The listener is replaced on each bind and captures the task bound at that time. A
            // click therefore always reports the row's current task, after the one-second repeat
            // guard.
            holder.action.setOnClickListener { view ->
                // Ignore repeated clicks within one second
                if (DoubleClickChecker.isDoubleClick(1000L, view)) return@setOnClickListener
                callback?.invoke(it)
            }
        }
    }
}
