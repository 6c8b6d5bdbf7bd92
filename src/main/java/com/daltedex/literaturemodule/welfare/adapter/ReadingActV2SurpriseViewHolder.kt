/*
 * Draws one surprise gift day as a point on the progress bar, with a day label and, when a reward
 * exists, the reward and an arrow. ReadingActV2SurpriseAdapter calls setBodyWidth and then
 * bindGift with the row's first, last and next-acquired flags. isCompleted decides the point image
 * first and fades the reward and arrow. isAcquired drives the bar fill, and isToday changes the
 * label and its colour. Every view is set on each bind, so a recycled row carries nothing over.
 */
package com.daltedex.literaturemodule.welfare.adapter

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseViewHolder
import com.daltedex.library.utils.StringResources
import com.daltedex.literaturemodule.R

class ReadingActV2SurpriseViewHolder(view: View) : BaseViewHolder(view) {

    private val progressHead = view.findViewById<View>(R.id.progressHead)
    private val progressBodyL = view.findViewById<View>(R.id.progressBodyL)
    private val progressPoint = view.findViewById<ImageView>(R.id.progressPoint)
    private val progressBodyR = view.findViewById<View>(R.id.progressBodyR)
    private val progressFoot = view.findViewById<View>(R.id.progressFoot)
    private val giftDays = view.findViewById<TextView>(R.id.giftDays)
    private val giftReward = view.findViewById<TextView>(R.id.giftReward)
    private val giftArrow = view.findViewById<View>(R.id.giftArrow)

    fun setBodyWidth(width: Int) {
        progressBodyL.layoutParams = progressBodyL.layoutParams.apply { this.width = width }
        progressBodyR.layoutParams = progressBodyR.layoutParams.apply { this.width = width }
    }

    fun bindGift(
        gift: ReadingActV2SurpriseBean,
        isFirst: Boolean,
        isLast: Boolean,
        isNextAcquired: Boolean
    ) {
        // Today's row shows a fixed label instead of the day number.
        giftDays.text = if (gift.isToday) {
            StringResources.getString(R.string.joy_tasks_001)
        } else {
            StringResources.getString(R.string.joy_welfare_076, gift.dayIndex)
        }

        // A null reward hides both the reward and its arrow, and GONE also removes the space they
        // take.
        if (gift.rewardNum == null) {
            giftReward.visibility = View.GONE
            giftArrow.visibility = View.GONE
        } else {
            giftReward.text = "+${gift.rewardNum}"
            giftReward.visibility = View.VISIBLE
            giftArrow.visibility = View.VISIBLE
        }

        // Order matters here. Completed wins first; then the last row shows the gift image even if
        // acquired; only after that does acquisition pick the acquired point.
        val drawableRes = when {
            gift.isCompleted -> R.drawable.reading_act_v2_progress_point_acquired
            isLast -> R.drawable.reading_act_v2_surprise_gift
            gift.isAcquired -> R.drawable.reading_act_v2_progress_point_acquired
            else -> R.drawable.reading_act_v2_progress_point
        }
        progressPoint.setImageResource(drawableRes)

        // && binds tighter than ||, so the label gets #B1B1B1 when the day is completed, or when
        // it is acquired unless it is today's last row. For example, a day that is acquired, today
        // and last gets #717171.
        if (gift.isCompleted || (!gift.isToday || !isLast) && gift.isAcquired) {
            giftDays.setTextColor(Color.parseColor("#B1B1B1"))
        } else {
            giftDays.setTextColor(Color.parseColor("#717171"))
        }

        // Only completion fades the reward and arrow; being acquired alone keeps them at full
        // alpha.
        giftReward.alpha = if (gift.isCompleted) 0.5f else 1f
        giftArrow.alpha = if (gift.isCompleted) 0.5f else 1f

        // Bar fill follows isAcquired only, not isCompleted. The right segment is filled when the
        // next day is also acquired or this is the last day.
        if (gift.isAcquired) {
            progressHead.setBackgroundResource(R.drawable.shape_reading_act_v2_progress_head_acquired)
            progressBodyL.setBackgroundResource(R.drawable.shape_reading_act_v2_progress_body)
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

        // The head cap shows only on the first row and the foot cap only on the last, and other
        // rows take no space for them.
        progressHead.visibility = if (isFirst) View.VISIBLE else View.GONE
        progressFoot.visibility = if (isLast) View.VISIBLE else View.GONE
    }
}
