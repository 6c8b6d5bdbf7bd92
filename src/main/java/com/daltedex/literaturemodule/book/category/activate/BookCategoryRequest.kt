/*
 * Request body for fetching books by category tag, serialized by Gson under the snake_case keys
 * below. Each default is evaluated when an instance is built, so every new request captures the
 * current campaign info, active-day count, GMT offset and language at that moment.
 */
package com.daltedex.literaturemodule.book.category.activate

import com.daltedex.library.adjust.CampaignConfig
import com.daltedex.library.utils.ActiveDayTracker
import com.daltedex.library.utils.DateUtils2
import com.google.gson.annotations.SerializedName

data class BookCategoryRequest(
        @SerializedName("campaign")
        var campaign: String? = CampaignConfig.campaignInfo,
        @SerializedName("campaign_bid")
        var campaignBid: Long? = CampaignConfig.getBookIdOutsideSpecialRange(),
        @SerializedName("active_days")
        val activeDays: Int = ActiveDayTracker.getActiveDays(),
        @SerializedName("time_zone")
        val timeZone: String = DateUtils2.gmtOffsetString,
        @SerializedName("lang")
        val language: String = CampaignConfig.getLanguageTypeOrDefault(),
        @SerializedName("tag")
        var category: String? = null
)
