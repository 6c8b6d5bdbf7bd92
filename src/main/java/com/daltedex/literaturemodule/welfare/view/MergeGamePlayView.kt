/*
 * Shows the same three-step play-reward progress as the hey-beauty view, in a layout inflated from
 * view_merge_game_play, but without a no-ad card. Each step also has a tip label and a tip
 * background. bindPlayInfo takes everything from one WelfareHeyBeautyEntity. Each claimed or
 * unclaimed branch sets icon, alpha and tip background in both states, so rebinding the same view
 * fully replaces the earlier look. Each bind ends by reporting a show event that includes the
 * merge game install state.
 */
package com.daltedex.literaturemodule.welfare.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.ResUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.welfare.bean.WelfareHeyBeautyEntity
import com.daltedex.literaturemodule.welfare.delegate.HeyBeautyDelegate
import kotlinx.android.synthetic.main.view_merge_game_play.*

class MergeGamePlayView(context: Context, attr: AttributeSet?) : ConstraintLayout(context, attr) {
    init {
        // Inflating with this view as root puts the layout's children under it, which the
        // synthetic view ids in bindPlayInfo rely on.
        LayoutInflater.from(context).inflate(R.layout.view_merge_game_play, this)
    }

    fun bindPlayInfo(info: WelfareHeyBeautyEntity, listener: OnClickListener) {

        // Missing or null reward entries count as 0, so for [5, 10] the steps show +5, +10 and +0,
        // and the total shows +15.
        val playRewardList1 = info.playRewardList?.getOrNull(0) ?: 0
        val playRewardList2 = info.playRewardList?.getOrNull(1) ?: 0
        val playRewardList3 = info.playRewardList?.getOrNull(2) ?: 0
        // Tip values follow the same rule: a null or short playRewardTipList gives 0 for any
        // absent slot, which is then formatted into joy_welfare_141.
        val rewardTip1 = info.playRewardTipList?.getOrNull(0) ?: 0
        val rewardTip2 = info.playRewardTipList?.getOrNull(1) ?: 0
        val rewardTip3 = info.playRewardTipList?.getOrNull(2) ?: 0

        playReward.text = "+${playRewardList1 + playRewardList2 + playRewardList3}"

        playTask1_reward.text = "+${playRewardList1}"
        playTask1_tipText.text = ResUtils.formatString(R.string.joy_welfare_141, rewardTip1)

        // Step N counts as claimed once playRewardDays is at least N. A claimed step switches its
        // tip to the done background and dims its reward, date and tip text to 0.6.
        if(info.playRewardDays >= 1){
            playTask1_icon.setImageResource(R.drawable.hey_beauty_reward_got)
            playTask1_reward.alpha = 0.6f
            playTask1_date.alpha = 0.6f
            playTask1_tip.setBackgroundResource(R.drawable.shape_merge_game_play_tip_done)
            playTask1_tipText.alpha = 0.6f
        }else{
            playTask1_icon.setImageResource(R.drawable.hey_beauty_reward)
            playTask1_reward.alpha = 1f
            playTask1_date.alpha = 1f
            playTask1_tip.setBackgroundResource(R.drawable.shape_merge_game_play_tip)
            playTask1_tipText.alpha = 1f
        }

        playTask2_reward.text = "+${playRewardList2}"
        playTask2_tipText.text = ResUtils.formatString(R.string.joy_welfare_141, rewardTip2)
        if(info.playRewardDays >= 2){
            playTask2_icon.setImageResource(R.drawable.hey_beauty_reward_got)
            playTask2_reward.alpha = 0.6f
            playTask2_date.alpha = 0.6f
            playTask2_tip.setBackgroundResource(R.drawable.shape_merge_game_play_tip_done)
            playTask2_tipText.alpha = 0.6f
        }else{
            playTask2_icon.setImageResource(R.drawable.hey_beauty_reward)
            playTask2_reward.alpha = 1f
            playTask2_date.alpha = 1f
            playTask2_tip.setBackgroundResource(R.drawable.shape_merge_game_play_tip)
            playTask2_tipText.alpha = 1f
        }

        playTask3_reward.text = "+${playRewardList3}"
        playTask3_tipText.text = ResUtils.formatString(R.string.joy_welfare_141, rewardTip3)
        if(info.playRewardDays >= 3){
            // Only step three uses the big reward drawables.
            playTask3_icon.setImageResource(R.drawable.hey_beauty_big_reward_got)
            playTask3_reward.alpha = 0.6f
            playTask3_date.alpha = 0.6f
            playTask3_tip.setBackgroundResource(R.drawable.shape_merge_game_play_tip_done)
            playTask3_tipText.alpha = 0.6f
        }else{
            playTask3_icon.setImageResource(R.drawable.hey_beauty_big_reward)
            playTask3_reward.alpha = 1f
            playTask3_date.alpha = 1f
            playTask3_tip.setBackgroundResource(R.drawable.shape_merge_game_play_tip)
            playTask3_tipText.alpha = 1f
        }
        // When playTodayPass is nonzero, one day is removed before choosing labels, so
        // playPassDays 3 with playTodayPass 1 gives 2.
        val playPassDays = if (info.playTodayPass == 0) {
            info.playPassDays
        } else {
            info.playPassDays - 1
        }

        when {
            // Adjusted 2 gives steps one and two joy_welfare_076 with 1 and 2, and step three
            // joy_finish_003. Anything at 3 or above formats all three steps. Zero or below also
            // lands in the first branch.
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
        val installState = if (HeyBeautyDelegate.isMergeGameInstalled()) 1 else 0
        // Unlike the hey-beauty event, this payload has no reward key. Status is the unadjusted
        // playPassDays, and kind is 1 only when isMergeGameInstalled returns true.
        EventReporter.reportPath(
            "rewards_game_merge_task3_show",
            mapOf("status" to info.playPassDays, "kind" to installState)
        )
    }

}
