/*
 * Builds the request body for the store flow feed, serialized under the snake_case names in the
 * annotations. Campaign, campaign book id, active days, GMT offset and language take default
 * values from CampaignConfig, ActiveDayTracker and DateUtils2. Experiment groups, read history,
 * last-read ids and the two flags start as null or false, and callers fill them in.
 */
package com.daltedex.literaturemodule.book.store.flow.model2

import com.daltedex.library.adjust.CampaignConfig
import com.daltedex.library.utils.ActiveDayTracker
import com.daltedex.library.utils.DateUtils2
import com.google.gson.annotations.SerializedName

/**
 * Each default expression runs when an instance is constructed, so a request holds the state from
 * that moment; campaign and campaignBid stay var so callers can overwrite them.
 */
data class StoreFlowRequest(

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

        @SerializedName("exp_groups")
        var expGroups: List<String>? = null,

        @SerializedName("read_book_ids")
        var readBookIds: List<Long>? = null,

        @SerializedName("last_deep_read_bid")
        var lastDeepBid: Long? = null,

        @SerializedName("last_read_bid")
        var lastReadBid: Long? = null,

        @SerializedName("adv_book_force_insert")
        var advBookForceInsert : Boolean = false,

        @SerializedName("auto_refresh")
        var autoRefresh: Boolean = false
)
