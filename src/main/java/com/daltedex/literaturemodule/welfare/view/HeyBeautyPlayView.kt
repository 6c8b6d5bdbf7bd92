/*
 * Shows a three-step play-reward progress in a ConstraintLayout inflated from
 * view_hey_beauty_play: a summed reward total, a no-ad card label, claimed or unclaimed styling
 * per step, and a date label per step. bindPlayInfo reads all of this from one
 * WelfareHeyBeautyEntity. Each branch sets every property it touches in both states, so calling it
 * again on the same view overwrites the earlier state. Each bind ends by sending an analytics
 * event.
 */
package com.daltedex.literaturemodule.welfare.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.ResUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.welfare.bean.WelfareHeyBeautyEntity
import com.daltedex.literaturemodule.welfare.delegate.HeyBeautyDelegate
import kotlinx.android.synthetic.main.view_hey_beauty_play.*

class HeyBeautyPlayView(context: Context, attr: AttributeSet?) : ConstraintLayout(context, attr) {
    init {
        // Inflating with this view as root attaches the layout's children directly to it, so the
        // synthetic ids used in bindPlayInfo resolve here.
        LayoutInflater.from(context).inflate(R.layout.view_hey_beauty_play, this)
    }

    fun bindPlayInfo(info: WelfareHeyBeautyEntity, listener: OnClickListener) {

        // A null list, or one shorter than three entries, yields 0 for each missing slot, so the
        // total and the step labels still render.
        val playRewardList1 = info.playRewardList?.getOrNull(0) ?: 0
        val playRewardList2 = info.playRewardList?.getOrNull(1) ?: 0
        val playRewardList3 = info.playRewardList?.getOrNull(2) ?: 0
        // The total is the sum of the three slots: for [10, 20, 50] it shows "+80", and for a null
        // list "+0".
        playReward.text = "+${playRewardList1 + playRewardList2 + playRewardList3}"

        val dayCards = HeyBeautyDelegate.getNoAdCardDays(info.playRewardCard)
        // Only counts above one use joy_no_ad_card_030, while zero and one both use
        // joy_no_ad_card_029. The same text goes to both card labels.
        val cardText = if (dayCards > 1)
            ResUtils.formatString(R.string.joy_no_ad_card_030, dayCards)
        else
            ResUtils.formatString(R.string.joy_no_ad_card_029, dayCards)
        playRewardCard.text = cardText
        playActionCard.text = cardText
        if (dayCards > 0) {
            playRewardCard.visibility = View.VISIBLE
        } else {
            playRewardCard.visibility = View.GONE
        }
        playTask1_reward.text = "+${playRewardList1}"
        // playRewardDays counts claimed steps. Step N takes the claimed icon and 0.6 alpha once
        // the count is at least N, so a count of 2 dims steps one and two.
        if(info.playRewardDays >= 1){
            playTask1_icon.setImageResource(R.drawable.hey_beauty_reward_got)
            playTask1_reward.alpha = 0.6f
            playTask1_date.alpha = 0.6f
            // The action card shows only while step one is unclaimed and there is at least one
            // card day.
            playActionCard.visibility = View.GONE
        }else{
            playTask1_icon.setImageResource(R.drawable.hey_beauty_reward)
            playTask1_reward.alpha = 1f
            playTask1_date.alpha = 1f
            playActionCard.visibility = if (dayCards > 0) View.VISIBLE else View.GONE
        }

        playTask2_reward.text = "+${playRewardList2}"
        if(info.playRewardDays >= 2){
            playTask2_icon.setImageResource(R.drawable.hey_beauty_reward_got)
            playTask2_reward.alpha = 0.6f
            playTask2_date.alpha = 0.6f
        }else{
            playTask2_icon.setImageResource(R.drawable.hey_beauty_reward)
            playTask2_reward.alpha = 1f
            playTask2_date.alpha = 1f
        }

        playTask3_reward.text = "+${playRewardList3}"
        if(info.playRewardDays >= 3){
            // Step three uses the big reward drawables instead of the regular ones.
            playTask3_icon.setImageResource(R.drawable.hey_beauty_big_reward_got)
            playTask3_reward.alpha = 0.6f
            playTask3_date.alpha = 0.6f
        }else{
            playTask3_icon.setImageResource(R.drawable.hey_beauty_big_reward)
            playTask3_reward.alpha = 1f
            playTask3_date.alpha = 1f
        }
        // A nonzero playTodayPass takes today off the count: playPassDays 2 with playTodayPass 1
        // gives 1.
        val playPassDays = if (info.playTodayPass == 0) {
            info.playPassDays
        } else {
            info.playPassDays - 1
        }

        when {
            // The adjusted days choose which steps get the fixed finish strings and which get
            // joy_welfare_076 formatted with the step number. For example, adjusted 1 gives step
            // one the formatted text with 1, step two joy_finish_003 and step three
            // joy_finish_004. Negative values fall into this first branch.
            playPassDays <= 0 -> {
                playTask1_date.text = ResUtils.getString2(R.string.joy_finish_003)
                playTask2_date.text = ResUtils.getString2(R.string.joy_finish_004)
                playTask3_date.text = ResUtils.formatString(R.string.joy_welfare_076, ((0 + 3)))
            }
            playPassDays <= 1 -> {
                playTask1_date.text = ResUtils.formatString(R.string.joy_welfare_076, (0 + 1))
                playTask2_date.text = ResUtils.getString2(R.string.joy_finish_003)
                playTask3_date.text = ResUtils.getString2(R.string.joy_finish_004)
            }
            playPassDays <= 2 -> {
                playTask1_date.text = ResUtils.formatString(R.string.joy_welfare_076, (0 + 1))
                playTask2_date.text = ResUtils.formatString(R.string.joy_welfare_076, (0 + 2))
                playTask3_date.text = ResUtils.getString2(R.string.joy_finish_003)
            }
            else -> {
                playTask1_date.text = ResUtils.formatString(R.string.joy_welfare_076, (0 + 1))
                playTask2_date.text = ResUtils.formatString(R.string.joy_welfare_076, (0 + 2))
                playTask3_date.text = ResUtils.formatString(R.string.joy_welfare_076, (0 + 3))
            }
        }
        playAction.setOnClickListener(listener)
        val installState = if (HeyBeautyDelegate.isPuzzleGameInstalled()) 1 else 0
        // This is sent on every bind, with the unadjusted playPassDays as status, 1 or 0 from the
        // install check, and the card day count.
        EventReporter.reportPath(
            "rewards_game_hb_task3_show",
            mapOf<String, Any>("status" to info.playPassDays, "kind" to installState, "reward" to dayCards)
        )
    }

}
