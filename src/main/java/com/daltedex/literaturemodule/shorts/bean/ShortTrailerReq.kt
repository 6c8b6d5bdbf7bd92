/*
 * Request body serialized by Gson under the given JSON keys. Campaign, time zone, language,
 * active-day and IP values come from helper lookups when an instance is built. The shorts,
 * episode, video, action and finished-book fields start at zero, empty or null, and callers set
 * them through the setters because every property is private.
 */
package com.daltedex.literaturemodule.shorts.bean

import com.daltedex.library.adjust.CampaignConfig
import com.daltedex.library.utils.ActiveDayTracker
import com.daltedex.library.utils.DateUtils2
import com.google.gson.annotations.SerializedName

/**
 * Kotlin evaluates each default argument on every construction that omits it, so the helper values
 * are captured at that moment, not when the request is sent.
 */
data class ShortTrailerReq(
    @SerializedName("campaign") private var campaign: String = CampaignConfig.getCampaignInfo(),
    @SerializedName("time_zone") private val timeZone: String = DateUtils2.getGmtOffsetString(),
    @SerializedName("lang") private val language: String = CampaignConfig.getLanguageTypeOrDefault(),
    @SerializedName("active_days") private val activeDays: Int = ActiveDayTracker.getActiveDays(),
    @SerializedName("act_ip") private val ipAddress: String = CampaignConfig.getIpAddress(),

    @SerializedName("shorts_id") private var shortsId: Long = 0,
    @SerializedName("episode_id") private var episodeId: Int = 0,
    @SerializedName("action_type") private var actionType: String = "",
    @SerializedName("video_id") private var videoId: Long = 0,
    @SerializedName("finished_books") private var finishedBooks: List<Long>? = null,
) {

    fun setShortsId(shortsId: Long) {
        this.shortsId = shortsId
    }


    fun setVideoId(videoId: Long) {
        this.videoId = videoId
    }

    fun setEpisodeId(episodeId: Int) {
        this.episodeId = episodeId
    }

    fun setActionType(actionType: String) {
        this.actionType = actionType
    }

    fun setFinishedBooks(finishedBooks: List<Long>?) {
        this.finishedBooks = finishedBooks
    }
}
