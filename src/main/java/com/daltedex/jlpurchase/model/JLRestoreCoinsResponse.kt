/*
 * Gson model of the restore reply: coin and star balances, each with its tip text, plus a status
 * string. Every field is nullable.
 */
package com.daltedex.jlpurchase.model

import com.google.gson.annotations.SerializedName

data class JLRestoreCoinsResponse(
        @SerializedName("balance")
        var balance: Int?, // 用户当前余额

        @SerializedName("tip")
        var tips: String?, // 提示文案

        @SerializedName("star_balance")
        var starBalance: Int?,

        @SerializedName("star_balance_tip")
        var starBalanceTip: String?,

        @SerializedName("status")
        var status: String?
)
