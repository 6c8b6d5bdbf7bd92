/*
 * Binds festival reward rows, where each row's type string (coupon, coins, unlock_coupon,
 * big_coins) decides its icon, title, subtitle, tips counter and button state. Each bind first
 * resets the shared view state, then one branch overwrites it for the item's type. The button's
 * click is passed to the optional callback, after repeated clicks are filtered out. The views come
 * from ActFestivalRewardViewHolder, and the row layout is act_festival_reward_item.
 */
package com.daltedex.literaturemodule.welfare.festival.adapter

import android.graphics.Color
import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.daltedex.library.utils.ResUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.utils.DateTimeUtils
import com.daltedex.literaturemodule.utils.DoubleClickChecker
import com.daltedex.literaturemodule.welfare.bean.WelfareActFestivalRewardItem

/**
 * The callback is optional and defaults to null, so without one a button click is only filtered
 * and then dropped.
 */
class ActFestivalRewardAdapter(
    val itemClickListener: ((item: WelfareActFestivalRewardItem?) -> Unit)? = null,
) : BaseQuickAdapter<WelfareActFestivalRewardItem, ActFestivalRewardViewHolder>(R.layout.act_festival_reward_item) {

    override fun convert(holder: ActFestivalRewardViewHolder, item: WelfareActFestivalRewardItem?) {
        // A null item binds nothing, so the holder keeps whatever content and listener it showed
        // last.
        if (item == null) {
            return
        }
        // Holders are recycled, so visibility, enabled state and alpha that earlier branches may
        // have changed are set back here first. A type that matches no branch gets only these
        // resets and keeps the icon and texts from its last binding.
        holder.subtitleView.visibility = View.VISIBLE
        holder.buttonView.isEnabled = true //默认一直可点
        holder.buttonView.alpha = 1f
        holder.rootLayout.alpha = 1f //默认一直为1
        when (item.type) {
            "coupon" -> {
                holder.iconView.setImageResource(R.drawable.ic_coupon_icon)
                holder.titleView.text =
                    ResUtils.formatString(R.string.joy_act_thanksgiving_017, item.num)
                holder.subtitleView.setTextColor(Color.parseColor("#FF4E1C"))
                // The coupon's validity window fills the subtitle as a month/day range built from
                // the coupon start and end times.
                val start = DateTimeUtils.formatMonthDay(item.couponStartAt)
                val end = DateTimeUtils.formatMonthDay(item.couponEndAt)
                holder.subtitleView.text =
                    ResUtils.formatString(R.string.joy_act_thanksgiving_020, start, end)
                holder.tipsView.visibility = View.GONE
                // The claim button is active only when the coupon is neither claimed nor expired.
                // For example, status 100 with isCouponExpired false stays active, while status
                // 200 or an expired coupon dims the whole row to half opacity.
                if (item.couponStatus != 200 && !item.isCouponExpired) { //200:领取过的 || 是否已过期
                    holder.buttonView.isEnabled = true
                    holder.rootLayout.alpha = 1f
                    holder.buttonView.text = ResUtils.getString2(R.string.joy_act_thanksgiving_021)
                    holder.buttonView.setBackgroundResource(R.drawable.shape_act_festival_reward_item_btn_bg)
                } else {
                    holder.buttonView.isEnabled = false
                    holder.rootLayout.alpha = 0.5f
                    // Claimed takes priority over expired for the label when both are true.
                    if (item.couponStatus == 200) {//领取过的
                        holder.buttonView.text = ResUtils.getString2(R.string.joy_act_thanksgiving_023)
                    } else { //已过期
                        holder.buttonView.text = ResUtils.getString2(R.string.joy_coin_045)
                    }
                    holder.buttonView.setBackgroundResource(R.drawable.shape_act_festival_reward_item_btn_done_bg)
                }
            }

            "coins" -> {
                holder.iconView.setImageResource(R.drawable.ic_multi_coins)
                holder.titleView.text =
                    ResUtils.formatString(R.string.joy_welfare_065, item.num)
                // Coin rows have no subtitle or counter and are always shown dimmed with a
                // disabled button, whatever the item's fields say.
                holder.subtitleView.visibility = View.GONE
                holder.tipsView.visibility = View.GONE
                holder.rootLayout.alpha = 0.5f
                holder.buttonView.isEnabled = false
                holder.buttonView.text = ResUtils.getString2(R.string.joy_act_thanksgiving_024)
                holder.buttonView.setBackgroundResource(R.drawable.shape_act_festival_reward_item_btn_done_bg)
            }

            "unlock_coupon" -> {
                holder.iconView.setImageResource(R.drawable.ic_act_unlock_ticket)
                holder.titleView.text =
                    ResUtils.formatString(R.string.joy_act_thanksgiving_018, item.num)
                holder.subtitleView.setTextColor(Color.parseColor("#FF4E1C"))
                holder.tipsView.visibility = View.VISIBLE
                // Unlock coupons use their own start and end fields, not the regular coupon dates,
                // with the same subtitle format.
                val start = DateTimeUtils.formatMonthDay(item.unlockCouponStartAt)
                val end = DateTimeUtils.formatMonthDay(item.unlockCouponEndAt)
                holder.subtitleView.text =
                    ResUtils.formatString(R.string.joy_act_thanksgiving_020, start, end)
                holder.tipsView.text =
                    "(" + item.unlockCouponUseNum + "/" + item.unlockCouponBatchNum + ")"
                // Only status 100 leaves this button active. Every other status dims the row and
                // shows the claimed label.
                if (item.unlockCouponStatus == 100) {
                    holder.buttonView.text = ResUtils.getString2(R.string.joy_act_thanksgiving_021)
                    holder.buttonView.isEnabled = true
                    holder.buttonView.setBackgroundResource(R.drawable.shape_act_festival_reward_item_btn_bg)
                } else {
                    holder.rootLayout.alpha = 0.5f
                    holder.buttonView.text = ResUtils.getString2(R.string.joy_act_thanksgiving_023)
                    holder.buttonView.isEnabled = false
                    holder.buttonView.setBackgroundResource(R.drawable.shape_act_festival_reward_item_btn_done_bg)
                }
            }

            "big_coins" -> {
                holder.iconView.setImageResource(R.drawable.ic_multi_coins)
                holder.titleView.text =
                    ResUtils.formatString(R.string.joy_welfare_065, item.num)
                holder.subtitleView.setTextColor(Color.parseColor("#717171"))
                holder.subtitleView.text = ResUtils.formatString(
                    R.string.joy_act_thanksgiving_019,
                    item.bigCoinsChapterLimitNum
                )
                holder.tipsView.visibility = View.VISIBLE
                // The progress counter shows finished chapters over the chapter limit, for example
                // "(2/10)", and the same limit also fills the subtitle text.
                holder.tipsView.text = "(" + item.bigCoinsChapterFinishNum + "/" + item.bigCoinsChapterLimitNum + ")"
                holder.buttonView.text = ResUtils.getString2(R.string.joy_act_thanksgiving_022)
                holder.buttonView.setBackgroundResource(R.drawable.shape_act_festival_reward_item_btn_bg)
                holder.buttonView.alpha = 1f
                when (item.bigCoinsStatus) { //100:进行中||200:领取过的||其他:条件没达成，不能领取
                    100 -> {//进行中
                        holder.buttonView.isEnabled = true
                        holder.buttonView.alpha = 0.5f
                    }
                    200 -> {//领取过的
                        holder.buttonView.isEnabled = true
                        holder.buttonView.alpha = 1f
                    }
                    else -> {//条件没达成，不能领取
                        // When the condition is not met, the row is dimmed, the subtitle is hidden
                        // and the done background replaces the default one set above.
                        holder.buttonView.isEnabled = false
                        holder.rootLayout.alpha = 0.5f
                        holder.subtitleView.visibility = View.GONE
                        holder.buttonView.setBackgroundResource(R.drawable.shape_act_festival_reward_item_btn_done_bg)
                    }
                }

            }
        }
        // The listener is replaced on every bind, so it always refers to the item bound now.
        // Android does not deliver clicks to a disabled view, so disabled buttons never reach the
        // callback.
        holder.buttonView.setOnClickListener { v ->
            // ignore repeated clicks within 1 second
            if (DoubleClickChecker.isDoubleClick(1000L, v)) {
                return@setOnClickListener
            }
            itemClickListener?.invoke(item)
        }

    }

    companion object
}
