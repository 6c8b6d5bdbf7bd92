/*
 * Binds one OngoingPlan into a fixed row layout. bindPlan picks one of two styles from
 * plan.status. When status isn't 0, it asks DateTimeUtils to turn the plan's timestamp into a
 * pair, and that pair decides the day label. The holder looks up its four views once at
 * construction, so each bind only sets their properties.
 */
package com.daltedex.literaturemodule.book.read.finish.adapter

import android.graphics.Color
import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseViewHolder
import com.daltedex.library.utils.TypefaceCache
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.store.flow.model2.OngoingPlan
import com.daltedex.literaturemodule.utils.DateTimeUtils

class MyViewHolder(itemView: View) : BaseViewHolder(itemView) {
    private val dayContainer = itemView.findViewById<View>(R.id.clDay)
    private val dayTipText = itemView.findViewById<TextView>(R.id.tvDayTip)
    private val dayText = itemView.findViewById<TextView>(R.id.tvDay)
    private val titleText = itemView.findViewById<TextView>(R.id.tvTitle)

    /**
     * Each branch sets the background, tip visibility, colors and typeface. BaseViewHolder
     * instances are reused across rows, so any property left unset would keep the previous plan's
     * look.
     */
    fun bindPlan(plan: OngoingPlan) {
        if (plan.status == 0) {
            dayContainer?.setBackgroundResource(R.drawable.bg_plan_item_updated)
            dayTipText?.visibility = View.GONE

            dayText?.setTextColor(Color.parseColor("#717171"))
            dayText?.text = plan.day

            titleText?.typeface = TypefaceCache.getTypeface("fonts/Manrope_Regular.ttf")
            titleText?.setTextColor(Color.parseColor("#818181"))
        } else {
            dayContainer?.setBackgroundResource(R.drawable.bg_plan_item_update_soon)
            // The Long literal makes the product Long, so a timestamp of 3,000,000 gives
            // 3,000,000,000 instead of wrapping past the Int limit.
            val pair = DateTimeUtils.getDayAndTime(plan.timestamp * 1000L)
            when(pair.first) {
                -1 -> {
                    dayTipText?.visibility = View.VISIBLE
                    dayTipText?.setText(R.string.joy_finish_004)
                    dayText?.text = pair.second
                }
                0 -> {
                    dayTipText?.visibility = View.VISIBLE
                    dayTipText?.setText(R.string.joy_finish_003)
                    dayText?.text = pair.second
                }
                else -> {
                    // For any result other than -1 or 0, the tip is hidden and the plan's own day
                    // text is shown, as in the status 0 branch.
                    dayTipText?.visibility = View.GONE
                    dayText?.text = plan.day
                }
            }

            dayText?.setTextColor(Color.parseColor("#FF7C00"))
            titleText?.typeface = TypefaceCache.getTypeface("fonts/Manrope_Bold.ttf")
            titleText?.setTextColor(Color.parseColor("#FF7C00"))
        }
        titleText?.text = plan.title
    }
}
