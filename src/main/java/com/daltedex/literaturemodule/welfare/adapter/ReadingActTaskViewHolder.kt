/*
 * Draws one reading-reward task row: a segment of the progress track plus a reward card.
 * ReadingActDelegate chooses the theme through isExpansion and the duration text through isV4.
 * Each bind call sets every view property, so a recycled row keeps nothing from its earlier item.
 * The head appears only on the first row and the foot only on the last, and the body's look
 * depends on whether this task and the next one are acquired.
 */
package com.daltedex.literaturemodule.welfare.adapter

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.chad.library.adapter.base.BaseViewHolder
import com.daltedex.library.utils.ResUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.welfare.bean.WelfareDetailEntity
import com.daltedex.literaturemodule.welfare.delegate.ReadingActDelegate

class ReadingActTaskViewHolder(itemView: View) : BaseViewHolder(itemView) {

    private val progressHead: View = itemView.findViewById(R.id.progressHead)
    private val progressBody: View = itemView.findViewById(R.id.progressBody)
    private val progressPoint: View = itemView.findViewById(R.id.progressPoint)
    private val progressFoot: View = itemView.findViewById(R.id.progressFoot)
    private val taskArrow: ImageView = itemView.findViewById(R.id.taskArrow)
    private val taskContainer: ConstraintLayout = itemView.findViewById(R.id.taskContainer)
    private val taskIcon: ImageView = itemView.findViewById(R.id.taskIcon)
    private val taskReward: TextView = itemView.findViewById(R.id.taskReward)
    private val taskAcquired: ImageView = itemView.findViewById(R.id.taskAcquired)
    private val taskDuration: TextView = itemView.findViewById(R.id.taskDuration)

    /**
     * isMiddle selects the medium coin icon and isLast the high one, while other rows get the low
     * icon. nextAcquired matters only for an acquired task, where it decides whether the body is a
     * solid fill.
     */
    fun bind(
        task: WelfareDetailEntity,
        isFirst: Boolean,
        isMiddle: Boolean,
        isLast: Boolean,
        nextAcquired: Boolean
    ) {
        // Read once per bind, it picks the alternate drawables for the track, card, arrow and
        // acquired badge.
        val isExpansion = ReadingActDelegate.isExpansion()
        if (task.isAcquired) {
            progressHead.setBackgroundResource(R.drawable.shape_reading_act_progress_head_acquired)
            // An acquired task that is followed by an acquired task, or that ends the list, gets a
            // solid body. One followed by an unacquired task gets a themed drawable body instead.
            if (nextAcquired || isLast) {
                progressBody.setBackgroundColor(Color.parseColor("#FFE829"))
            } else {
                if (isExpansion) {
                    progressBody.setBackgroundResource(R.drawable.shape_expansion_reading_act_progress_body)
                } else {
                    progressBody.setBackgroundResource(R.drawable.shape_reading_act_progress_body)
                }
            }
            progressPoint.setBackgroundResource(R.drawable.shape_reading_act_progress_point_acquired)
            progressFoot.setBackgroundResource(R.drawable.shape_reading_act_progress_foot_acquired)
        } else {
            // Unacquired tasks use the theme's head, point and foot drawables and a theme-specific
            // solid body color, whatever nextAcquired is.
            if (isExpansion) {
                progressHead.setBackgroundResource(R.drawable.shape_expansion_reading_act_progress_head)
                progressBody.setBackgroundColor(Color.parseColor("#9133FF"))
                progressPoint.setBackgroundResource(R.drawable.shape_expansion_reading_act_progress_point)
                progressFoot.setBackgroundResource(R.drawable.shape_expansion_reading_act_progress_foot)
            } else {
                progressHead.setBackgroundResource(R.drawable.shape_reading_act_progress_head)
                progressBody.setBackgroundColor(Color.parseColor("#B54100"))
                progressPoint.setBackgroundResource(R.drawable.shape_reading_act_progress_point)
                progressFoot.setBackgroundResource(R.drawable.shape_reading_act_progress_foot)
            }
        }
        // Head and foot backgrounds are set on every row anyway, so they are already correct when
        // a recycled holder becomes first or last.
        progressHead.visibility = if (isFirst) View.VISIBLE else View.GONE
        progressFoot.visibility = if (isLast) View.VISIBLE else View.GONE

        // isLast is checked first, so a row flagged both last and middle gets the high icon. Only
        // the high icon has a themed variant.
        taskIcon.setImageResource(
            if (isLast) {
                if (isExpansion) R.drawable.expansion_reading_act_task_coin_h
                else R.drawable.reading_act_task_coin_h

            } else {
                if (isMiddle) R.drawable.reading_act_task_coin_m
                else R.drawable.reading_act_task_coin_l
            }
        )
        taskReward.text = "${task.rewardNum}"
        // In V4 extraBookInterval is formatted as it is. Otherwise it is divided by 60 and
        // formatted into a different string.
        taskDuration.text = if (ReadingActDelegate.isV4()) {
            ResUtils.formatString(R.string.joy_welfare_078, task.extraBookInterval)
        } else {
            ResUtils.formatString(R.string.joy_welfare_071, task.extraBookInterval / 60)
        }

        if (isExpansion) {
            taskArrow.setImageResource(R.drawable.expansion_reading_act_task_arrow)
            taskContainer.setBackgroundResource(R.drawable.shape_expansion_reading_act_task)
            taskAcquired.setImageResource(R.drawable.expansion_reading_act_task_acquired)
        } else {
            taskArrow.setImageResource(R.drawable.reading_act_task_arrow)
            taskContainer.setBackgroundResource(R.drawable.shape_reading_act_task)
            taskAcquired.setImageResource(R.drawable.reading_act_task_acquired)
        }

        // Acquired tasks dim the arrow and card to 60% and show the badge. The else branch
        // restores full opacity and hides the badge, undoing a recycled row's earlier state.
        if (task.isAcquired) {
            taskArrow.alpha = 0.6f
            taskContainer.alpha = 0.6f
            taskAcquired.visibility = View.VISIBLE
        } else {
            taskArrow.alpha = 1f
            taskContainer.alpha = 1f
            taskAcquired.visibility = View.GONE
        }
    }
}
