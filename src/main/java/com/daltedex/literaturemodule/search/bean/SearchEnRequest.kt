/*
 * Builds the body of a search request whose device and campaign fields fill themselves in from
 * shared utilities.
 */
package com.daltedex.literaturemodule.search.bean

import com.daltedex.library.adjust.CampaignConfig
import com.daltedex.library.utils.ActiveDayTracker
import com.daltedex.library.utils.DateUtils2
import com.google.gson.annotations.SerializedName

/**
 * Default values are evaluated on each construction, so time zone, language, active days and IP
 * reflect the moment the request is made. Of these fields, only campaign, title and query can be
 * changed afterwards.
 */
data class SearchEnRequest (
    @SerializedName("campaign") var campaign: String = CampaignConfig.campaignInfo,
    @SerializedName("time_zone") val timeZone: String = DateUtils2.gmtOffsetString,
    @SerializedName("lang") val language: String = CampaignConfig.getLanguageTypeOrDefault(),
    @SerializedName("active_days") val activeDays: Int = ActiveDayTracker.getActiveDays(),
    @SerializedName("act_ip") val ipAddress: String = CampaignConfig.ipAddress,
    @SerializedName("title") var title: String = "",
    @SerializedName("query") var query: String = ""
)
