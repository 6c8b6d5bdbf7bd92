/*
 * Gson model of the user's balance reply: current balance, free-unlock ticket info, two cashback
 * amounts and reward activity objects. Every field is nullable, so a missing key becomes null, and
 * totalBackCoins sums the cashback fields.
 */
package com.daltedex.jlpurchase.model

import com.daltedex.library.bean.WelfareReadingBountyReward
import com.google.gson.annotations.SerializedName

data class JLPurchaseUserBalance(
    /**
     * @property balance 用户当前余额
     */
    @SerializedName("balance")
    var balance: Int?,

    /**
     * [JLPurchaseUserUnlockTicket]
     * @property ticketInfo unlock_coupon_tip 信息
     */
    @SerializedName("unlock_coupon_tip")
    var ticketInfo: JLPurchaseUserUnlockTicket?,

    /**
     * 以下两个为用户奖励信息数据
     */
    @SerializedName("cashback_act_num")
    var actBackCoins: Int?,

    @SerializedName("member_cashback")
    var memberBackCoins: Int?,

    /**
     * 阅读活动
     */
    @SerializedName("reading_bounty_reward")
    var readingBountyReward: WelfareReadingBountyReward?,

    /**
     * 福利解锁挑战
     */
    @SerializedName("unlock_challenge_act")
    var unlockChallenge: WelfareUnlockChallengeEntity?,

    /**
     * 积攒奖励 -> JLStackUpCoinsInfo
     */
    @SerializedName("an_store_coins")
    var stackUpCoinsInfo: JLStackUpCoinsInfo?,
) {
    val totalBackCoins: Int
        get() {
            // A missing cashback field counts as 0. For example, cashback_act_num 5 with
            // member_cashback absent gives 5, and both absent gives 0.
            return (actBackCoins ?: 0) + (memberBackCoins ?: 0)
        }
}
