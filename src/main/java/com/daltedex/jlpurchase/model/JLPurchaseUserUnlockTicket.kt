/*
 * Gson model of unlock_coupon_tip: remaining free unlock tickets and their matching reward coins,
 * each null when absent.
 */
package com.daltedex.jlpurchase.model

import com.google.gson.annotations.SerializedName

data class JLPurchaseUserUnlockTicket(
    /**
     * @property ticketCounts 剩余的免费解锁令牌数
     */
    @SerializedName("remain_coupon_num")
    var ticketCounts: Int?,

    /**
     * @property rewardCoins 对应的奖励金币数额
     */
    @SerializedName("reward_coin_num")
    var rewardCoins: Int?
)
