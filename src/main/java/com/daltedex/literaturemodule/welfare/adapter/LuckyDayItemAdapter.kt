/*
 * Binds each step of a lucky-day purchase ladder into an item_task_lucky_day row. Each row shows
 * the reward and the recharge target, a status icon, and two banner halves. The status chooses
 * between a to-do set and a done set of drawables. The row's position chooses the banner shapes:
 * the first and last rows get end-cap shapes, and the rest get plain middle shapes. Rows are bound
 * through LuckyDayItemViewHolder, and its text and icon views are reached with safe calls.
 */
package com.daltedex.literaturemodule.welfare.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.welfare.bean.WelfarePurchaseStepEntity

class LuckyDayItemAdapter(list: MutableList<WelfarePurchaseStepEntity>?) : BaseQuickAdapter<WelfarePurchaseStepEntity, LuckyDayItemViewHolder>(
    R.layout.item_task_lucky_day, list) {
    /**
     * A null item leaves the row untouched, so a recycled row keeps whatever it showed last.
     */
    override fun convert(holder: LuckyDayItemViewHolder, item: WelfarePurchaseStepEntity?) {
        item?.let {
            holder.amountView?.text = "+${item.rewardNum}"
            holder.targetView?.text = "$${item.rechargeNum.toInt()} USD"

            // Only status 0 counts as unfinished. Every other value, negative ones included, takes
            // the done branch.
            when (item.status) {
                0 -> { // 未完成
                    holder.statusView?.setImageResource(R.drawable.ic_lucky_day_switch_off)
                    // Branches are tried from top to bottom, so position 0 wins over data.size -
                    // 1. In a one-item list the single row gets the first-step shapes, not the
                    // last-step ones.
                    when (holder.layoutPosition) {
                        0 -> {
                            holder.bannerLeft.setBackgroundResource(R.drawable.shape_lucky_day_first_step_todo)
                            holder.bannerRight.setBackgroundResource(R.drawable.shape_lucky_day_step_todo)
                        }
                        data.size - 1 -> {
                            holder.bannerLeft.setBackgroundResource(R.drawable.shape_lucky_day_step_todo)
                            holder.bannerRight.setBackgroundResource(R.drawable.shape_lucky_day_last_step_todo)
                        }
                        else -> {
                            holder.bannerLeft.setBackgroundResource(R.drawable.shape_lucky_day_step_todo)
                            holder.bannerRight.setBackgroundResource(R.drawable.shape_lucky_day_step_todo)
                        }
                    }
                }
                else -> { // 已完成
                    // Inside the done branch, 200 shows the switched-on icon and any other nonzero
                    // status shows the to-claim icon.
                    if (item.status == 200) {
                        holder.statusView?.setImageResource(R.drawable.ic_lucky_day_switch_on)
                    } else {
                        holder.statusView?.setImageResource(R.drawable.ic_lucky_day_switch_to_claim)
                    }
                    when (holder.layoutPosition) {
                        0 -> {
                            holder.bannerLeft.setBackgroundResource(R.drawable.shape_lucky_day_first_step_done)
                            holder.bannerRight.setBackgroundResource(R.drawable.shape_lucky_day_step_done)
                        }
                        // The same position rules as the to-do branch apply here, using the done
                        // shapes instead.
                        data.size - 1 -> {
                            holder.bannerLeft.setBackgroundResource(R.drawable.shape_lucky_day_step_done)
                            holder.bannerRight.setBackgroundResource(R.drawable.shape_lucky_day_last_step_done)
                        }
                        else -> {
                            holder.bannerLeft.setBackgroundResource(R.drawable.shape_lucky_day_step_done)
                            holder.bannerRight.setBackgroundResource(R.drawable.shape_lucky_day_step_done)
                        }
                    }
                }
            }
        }
    }
}
