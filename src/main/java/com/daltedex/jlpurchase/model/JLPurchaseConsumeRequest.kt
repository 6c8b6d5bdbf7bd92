/*
 * Builds the body for consuming purchase orders: campaign and time-zone context plus the order
 * ids.
 */
package com.daltedex.jlpurchase.model

import com.daltedex.library.adjust.CampaignConfig
import com.daltedex.library.utils.DateUtils2
import com.google.gson.annotations.SerializedName

/**
 * Context defaults are read at construction; mPurchaseOrderList stays null until a caller sets it.
 */
data class JLPurchaseConsumeRequest(
    @SerializedName("campaign") var campaign: String = CampaignConfig.getCampaignInfo(),
    @SerializedName("time_zone") val timeZone: String = DateUtils2.getGmtOffsetString(),
    @SerializedName("order_ids") var mPurchaseOrderList: ArrayList<String>? = null,
)
