/*
 * Purchase request body turned into JSON by Gson under the snake_case keys in its @SerializedName
 * tags. Campaign, time zone, language, active days and IP fill themselves in, while the caller
 * sets product, order, token, receipt and coupon data.
 */
package com.daltedex.jlpurchase.model

import com.daltedex.library.adjust.CampaignConfig
import com.daltedex.library.utils.ActiveDayTracker
import com.daltedex.library.utils.DateUtils2
import com.google.gson.annotations.SerializedName

/**
 * Default arguments are evaluated each time an instance is built, so the device values reflect
 * construction time. Order fields start as empty strings, receiptInfo starts as null and
 * isPurchaseActV3Acc starts as false.
 */
data class JLPurchaseNoAdCardRequest(
        @SerializedName("campaign")
        var campaign: String = CampaignConfig.getCampaignInfo(),

        @SerializedName("time_zone")
        val timeZone: String = DateUtils2.getGmtOffsetString(),

        @SerializedName("lang")
        val language: String = CampaignConfig.getLanguageTypeOrDefault(),

        @SerializedName("active_days")
        val activeDays: Int = ActiveDayTracker.getActiveDays(),

        @SerializedName("act_ip")
        val ipAddress: String = CampaignConfig.getIpAddress(),

        @SerializedName("product_id")
        var skuId: String? = "",

        @SerializedName("order_id")
        var orderId: String? = "",

        @SerializedName("transaction_token")
        var transactionToken: String? = "",

        @SerializedName("receipt_info")
        var receiptInfo: JLOrderReceiptInfo? = null,

        @SerializedName("extra_coin_count")
        var extraCoinCount: Int = 0,

        @SerializedName("is_purchase_act_v3_acc") // flg默认为false
        var isPurchaseActV3Acc: Boolean? = false,

        @SerializedName("used_coupon")
        var usedCoupon: Boolean? = null
)
