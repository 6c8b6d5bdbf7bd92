/*
 * Draws one reading task as a point on a segmented progress bar, with its reward and required
 * reading time below. ReadingActV2ReadAdapter calls setBodyWidth and then bindTask for each bind,
 * passing flags that describe the row's place in the list. isFirst and isLast show the bar's head
 * and foot caps, and isPrecursor marks the second-to-last task. isNextAcquired decides whether the
 * filled bar runs on to the right. Every view is set on each bind, so a recycled row carries
 * nothing over from its previous task.
 */
package com.daltedex.literaturemodule.welfare.adapter

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseViewHolder
import com.daltedex.library.utils.StringResources
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.welfare.bean.WelfareDetailEntity

class ReadingActV2ReadViewHolder(view: View) : BaseViewHolder(view) {

    private val progressHead = view.findViewById<View>(R.id.progressHead)
    private val progressBodyL = view.findViewById<View>(R.id.progressBodyL)
    private val progressPoint = view.findViewById<ImageView>(R.id.progressPoint)
    private val progressBodyR = view.findViewById<View>(R.id.progressBodyR)
    private val progressFoot = view.findViewById<View>(R.id.progressFoot)
    private val taskDuration = view.findViewById<TextView>(R.id.taskDuration)
    private val taskReward = view.findViewById<TextView>(R.id.taskReward)

    fun setBodyWidth(width: Int) {
        // Changes the existing LayoutParams and assigns them back, so the view requests a new
        // layout with the new width.
        progressBodyL.layoutParams = progressBodyL.layoutParams.apply { this.width = width }
        progressBodyR.layoutParams = progressBodyR.layoutParams.apply { this.width = width }
    }

    fun bindTask(
        task: WelfareDetailEntity,
        isFirst: Boolean,
        isPrecursor: Boolean,
        isLast: Boolean,
        isNextAcquired: Boolean
    ) {
        taskReward.text = "+${task.rewardNum}"
        // extraBookInterval is divided by 60 with integer truncation before formatting: 150
        // becomes 2 and 59 becomes 0.
        taskDuration.text = StringResources.getString(
            R.string.joy_welfare_086,
            task.extraBookInterval / 60
        )

        // An acquired task always shows the acquired point. Otherwise the last two tasks use the
        // _m coin and the rest use the _l coin.
        val drawableRes = when {
            task.isAcquired -> R.drawable.reading_act_v2_progress_point_acquired
            isLast || isPrecursor -> R.drawable.reading_act_v2_task_coin_m
            else -> R.drawable.reading_act_v2_task_coin_l
        }
        progressPoint.setImageResource(drawableRes)

        // Acquired tasks use #B1B1B1 for both texts. Pending tasks use two separate colours.
        if (task.isAcquired) {
            taskReward.setTextColor(Color.parseColor("#B1B1B1"))
            taskDuration.setTextColor(Color.parseColor("#B1B1B1"))
        } else {
            taskReward.setTextColor(Color.parseColor("#1A1A1A"))
            taskDuration.setTextColor(Color.parseColor("#717171"))
        }

        if (task.isAcquired) {
            progressHead.setBackgroundResource(R.drawable.shape_reading_act_v2_progress_head_acquired)
            progressBodyL.setBackgroundResource(R.drawable.shape_reading_act_v2_progress_body)
            // The right segment is filled only when the next task is acquired too, or when there
            // is no next task. This makes the filled bar stop at the last acquired point of a run.
            if (isNextAcquired || isLast) {
                progressBodyR.setBackgroundResource(R.drawable.shape_reading_act_v2_progress_body)
            } else {
                progressBodyR.setBackgroundColor(Color.parseColor("#F0F0F0"))
            }
            progressFoot.setBackgroundResource(R.drawable.shape_reading_act_v2_progress_foot_acquired)
        } else {
            progressHead.setBackgroundResource(R.drawable.shape_reading_act_v2_progress_head)
            progressBodyL.setBackgroundColor(Color.parseColor("#F0F0F0"))
            progressBodyR.setBackgroundColor(Color.parseColor("#F0F0F0"))
            progressFoot.setBackgroundResource(R.drawable.shape_reading_act_v2_progress_foot)
        }

        // Caps are hidden with GONE, so middle rows take no space for them.
        progressHead.visibility = if (isFirst) View.VISIBLE else View.GONE
        progressFoot.visibility = if (isLast) View.VISIBLE else View.GONE
    }
}
