/*
 * Binds each sign-in day of a check-in strip to a row, choosing the banner shape by position, and
 * text colors and icon by the signed, today and big-reward flags, then writing the reward amount
 * and day label. MyViewHolder supplies the views as nullable fields, so every write is a safe
 * call. A claim label and an analytics event happen only when today's entry is signed, the reward
 * delegate allows the sign guide, and the adapter was built with source "welfare". The event
 * carries the 1-based day and type 2.
 */
package com.daltedex.literaturemodule.welfare.adapter

import android.graphics.Color
import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.TypefaceCache
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.welfare.bean.WelfareSignInEntity
import com.daltedex.literaturemodule.welfare.delegate.WelfareRewardDelegate

class CheckInItemAdapter(data: MutableList<WelfareSignInEntity>, private val source: String) :
    BaseQuickAdapter<WelfareSignInEntity, MyViewHolder>(R.layout.item_task_check_in, data) {

    override fun convert(helper: MyViewHolder, entity: WelfareSignInEntity?) {
        entity?.let {
            // Hide the claim label first because holders are recycled. Only the signed-today guide
            // path shows it again, so no other row keeps a label left from an earlier bind.
            helper.claim?.visibility = View.GONE
            // The first row gets the start shape, the last row the end shape, and middle rows a
            // flat color. For example, with 7 items position 6 takes the end shape. With a single
            // item, position 0 matches first, so it gets the start shape.
            when (helper.layoutPosition) {
                0 -> {
                    helper.banner?.setBackgroundResource(R.drawable.shape_check_in_list_banner_start)
                }
                (mData?.size ?: 0) - 1 -> {
                    helper.banner?.setBackgroundResource(R.drawable.shape_check_in_list_banner_end)
                }
                else -> {
                    helper.banner?.setBackgroundColor(Color.parseColor("#F0F0F0"))
                }
            }
            // A signed entry for today with the guide enabled is drawn like an unsigned one: dark
            // amount, orange day, and gift or coin icon. Every other signed entry is greyed out
            // with the done icon.
            if (it.hasSignIn == 1) {
                if (it.isToday == 1 && WelfareRewardDelegate.instance.shouldShowSignGuide()) {
                    if (source == "welfare") {
                        EventReporter.reportPath(
                            "rewards_check_button_show",
                            mapOf("day" to (helper.layoutPosition + 1), "type" to 2)
                        )
                        helper.claim?.visibility = View.VISIBLE
                    }
                    helper.amount?.setTextColor(Color.parseColor("#1A1A1A"))
                    helper.day?.setTextColor(Color.parseColor("#FF7900"))
                    if (it.isBigReward == 1) {
                        helper.icon?.setImageResource(R.drawable.icon_checkin_gift)
                    } else {
                        helper.icon?.setImageResource(R.drawable.icon_checkin_coin)
                    }
                } else {
                    helper.amount?.setTextColor(Color.parseColor("#B1B1B1"))
                    helper.day?.setTextColor(Color.parseColor("#B1B1B1"))
                    helper.icon?.setImageResource(R.drawable.icon_checkin_done)
                }
            } else {
                // Any hasSignIn value other than 1 takes this unsigned styling.
                helper.amount?.setTextColor(Color.parseColor("#1A1A1A"))
                if (it.isToday == 1) {
                    helper.day?.setTextColor(Color.parseColor("#FF7900"))
                } else {
                    helper.day?.setTextColor(Color.parseColor("#717171"))
                }
                if (it.isBigReward == 1) {
                    helper.icon?.setImageResource(R.drawable.icon_checkin_gift)
                } else {
                    helper.icon?.setImageResource(R.drawable.icon_checkin_coin)
                }
            }
            helper.amount?.text = "+" + it.rewardNum
            // Today's row replaces the day text with a fixed string and uses the semibold face.
            // Other rows show their own day value in the regular face.
            if (it.isToday == 1) {
                helper.day?.typeface = TypefaceCache.getTypeface("fonts/DDinPro_SemiBold.otf")
                helper.day?.text = ResUtils.getString2(R.string.joy_tasks_001)
            } else {
                helper.day?.typeface = TypefaceCache.getTypeface("fonts/DDinPro_Regular.otf")
                helper.day?.text = it.day
            }
        }
    }
}
