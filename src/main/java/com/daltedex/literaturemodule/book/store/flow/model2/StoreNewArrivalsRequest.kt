/*
 * Request body for the new-arrivals list, carrying the same campaign, active-day, time-zone and
 * language fields as StoreFlowRequest but no history or flags.
 */
package com.daltedex.literaturemodule.book.store.flow.model2

import com.daltedex.library.adjust.CampaignConfig
import com.daltedex.library.utils.ActiveDayTracker
import com.daltedex.library.utils.DateUtils2
import com.google.gson.annotations.SerializedName

/**
 * Every default is read from its source when an instance is constructed; only campaign and
 * campaignBid are var and can be changed afterwards.
 */
data class StoreNewArrivalsRequest(

        @SerializedName("campaign")
        var campaign: String? = CampaignConfig.campaignInfo,

        @SerializedName("campaign_bid")
        var campaignBid: Long? = CampaignConfig.getBookIdOutsideSpecialRange(),

        @SerializedName("active_days")
        val activeDays: Int = ActiveDayTracker.getActiveDays(),

        @SerializedName("time_zone")
        val timeZone: String = DateUtils2.gmtOffsetString,

        @SerializedName("lang")
        val language: String = CampaignConfig.getLanguageTypeOrDefault()
)
