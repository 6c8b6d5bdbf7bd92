/*
 * Builds the JSON body for the audio trailer request, with each field defaulted from campaign,
 * activity and time-zone helpers.
 */
package com.daltedex.literaturemodule.audio.bean

import com.daltedex.library.adjust.CampaignConfig
import com.daltedex.library.utils.ActiveDayTracker
import com.daltedex.library.utils.DateUtils2
import com.google.gson.annotations.SerializedName

/**
 * Defaults are evaluated at each construction, so a bare AudioRequest() captures the values
 * current at that moment.
 */
data class AudioRequest(
    @SerializedName("campaign")
    var campaign: String? = CampaignConfig.getCampaignInfo(),
    @SerializedName("campaign_bid")
    var campaignBid: Long? = CampaignConfig.getBookIdOutsideSpecialRange(),
    @SerializedName("active_days")
    val activeDays: Int = ActiveDayTracker.getActiveDays(),
    @SerializedName("time_zone")
    val timeZone: String = DateUtils2.getGmtOffsetString(),
    @SerializedName("lang")
    val language: String = CampaignConfig.getLanguageTypeOrDefault()
)
