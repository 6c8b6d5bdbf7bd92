/*
 * Server reply holding the coin balance and the remaining no-ad-card and coin-subscription times.
 * Every parameter has a default, so Kotlin also generates a no-argument constructor, and Gson can
 * use it to leave a missing JSON key at zero.
 */
package com.daltedex.literaturemodule.coin.bean

import com.google.gson.annotations.SerializedName

/**
 * 用户读币余额信息
 * 1.读币余额
 * 2.距离免广告到期的时间
 */
class UserBalanceInfo(
    @SerializedName("balance")
    val balance: Int = 0,
    @SerializedName("no_ad_card_remain_dur")
    val noAdCardRemainDur: Long = 0L,
    @SerializedName("no_ad_card_remain_expire_at")
    val noAdCardRemainExpireAt: Long = 0L,
    @SerializedName("coin_subscribe_expire_remain")
    val vipExpireRemain: Long = 0L
) {
    /**
     * Value equality over all four fields, so a changed expiry counts as a different balance state
     * even when the coin count is the same.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UserBalanceInfo) return false

        if (balance != other.balance) return false
        if (noAdCardRemainDur != other.noAdCardRemainDur) return false
        if (noAdCardRemainExpireAt != other.noAdCardRemainExpireAt) return false
        if (vipExpireRemain != other.vipExpireRemain) return false

        return true
    }

    override fun hashCode(): Int {
        // Starts from the Int balance itself, then folds in each Long's hash with 31, covering the
        // same four fields equals checks.
        var result = balance
        result = 31 * result + noAdCardRemainDur.hashCode()
        result = 31 * result + noAdCardRemainExpireAt.hashCode()
        result = 31 * result + vipExpireRemain.hashCode()
        return result
    }

    override fun toString(): String {
        return "UserBalanceInfo(balance=$balance, noAdCardRemainDur=$noAdCardRemainDur, noAdCardRemainExpireAt=$noAdCardRemainExpireAt, vipExpireRemain=$vipExpireRemain)"
    }


}
