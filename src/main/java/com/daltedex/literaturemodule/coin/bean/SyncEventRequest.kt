/*
 * Request body that reports a user behaviour, serialized by Gson under the snake_case keys. Only
 * info must be supplied. Campaign and time zone default to values from CampaignConfig and
 * DateUtils2, which are fetched when each instance is built. Scene defaults to "key_event" and
 * campaignBid to 0.
 */
package com.daltedex.literaturemodule.coin.bean

import com.daltedex.library.adjust.CampaignConfig
import com.daltedex.library.utils.DateUtils2
import com.google.gson.annotations.SerializedName

/**
 * 上报用户行为的实体
 */
class SyncEventRequest (
        @SerializedName("info")
        private val info: String,
        @SerializedName("campaign_bid")
        private val campaignBid: Long = 0L,
        @SerializedName("scene")
        private var scene : String = "key_event",
        @SerializedName("campaign")
        private var campaign: String = CampaignConfig.getCampaignInfo(),
        @SerializedName("time_zone")
        private val timeZone: String = DateUtils2.getGmtOffsetString()) {
    /**
     * Compares all five fields, so two requests with the same info but built under different time
     * zones or campaigns are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SyncEventRequest) return false

        if (info != other.info) return false
        if (campaignBid != other.campaignBid) return false
        if (scene != other.scene) return false
        if (campaign != other.campaign) return false
        if (timeZone != other.timeZone) return false

        return true
    }

    /**
     * Uses the same five fields as equals, each folded in with the multiplier 31 in declaration
     * order.
     */
    override fun hashCode(): Int {
        var result = info.hashCode()
        result = 31 * result + campaignBid.hashCode()
        result = 31 * result + scene.hashCode()
        result = 31 * result + campaign.hashCode()
        result = 31 * result + timeZone.hashCode()
        return result
    }

    override fun toString(): String {
        return "SyncEventRequest(info=$info, campaignBid=$campaignBid, scene=$scene, campaign=$campaign, timeZone=$timeZone)"
    }


}
