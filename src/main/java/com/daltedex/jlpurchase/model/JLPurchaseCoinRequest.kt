/*
 * Defines a Gson-mapped request body shared by coin, reward-task, paging and purchase calls, where
 * each property is written under the JSON key in its @SerializedName. Context fields (campaign,
 * time zone, language, active days, IP) fill themselves from helper singletons when an instance is
 * built, while the rest start empty, zero or null and are set by callers per request.
 */
package com.daltedex.jlpurchase.model

import com.daltedex.library.adjust.CampaignConfig
import com.daltedex.library.utils.ActiveDayTracker
import com.daltedex.library.utils.DateUtils2
import com.google.gson.annotations.SerializedName

/**
 * Default expressions run once per construction and only for arguments left out, so the context
 * values are a snapshot taken at creation. copy() reuses the stored values rather than calling the
 * helpers again, and campaign and the other var fields can be overwritten later. Paging starts at
 * offset 0 with limit 20, and coinType starts as "rcoin". Most optional Int fields start at 0, not
 * null, so they carry 0 unless cleared, whereas couponId, productCost and the list fields start as
 * null.
 */
data class JLPurchaseCoinRequest(
    @SerializedName("campaign") var campaign: String = CampaignConfig.getCampaignInfo(),
    @SerializedName("time_zone") val timeZone: String = DateUtils2.getGmtOffsetString(),
    @SerializedName("lang") val language: String = CampaignConfig.getLanguageTypeOrDefault(),
    @SerializedName("active_days") val activeDays: Int = ActiveDayTracker.getActiveDays(),
    @SerializedName("act_ip") val ipAddress: String = CampaignConfig.getIpAddress(),
    @SerializedName("token_str") var migrationToken: String = "",
    @SerializedName("day")  var welfareDay:String="",
    @SerializedName("installed_games_schema")  var welfareGames:List<String>?=null,
    @SerializedName("task_id")  var welfareTaskId:String="",
    @SerializedName("task_ids")  var welfareTaskIds:List<String>?=null,
    @SerializedName("extra_book_id")  var welfareBookId:Int?=0,
    @SerializedName("extra_coin_num")  var welfareCoinNum:Int?=0,
    @SerializedName("extra_game_video_id") var welfareGameVideoId: Int? = 0,
    @SerializedName("select_id") var challengeModeId: Int? = 0,//select_id
    @SerializedName("extra_with_sign_half") var extraWithSignHalf: Boolean = false,
    @SerializedName("tag")  var recordTag:String?=null,
    @SerializedName("offset")  var offset:Int?=0,
    @SerializedName("limit")  var limit:Int?=20,
    @SerializedName("book_id")  var bookId:Int?=0,
    @SerializedName("chapter_id")  var chapterId:Int?=0,
    @SerializedName("chapter_index")  var chapterIndex:Int?=0,
    @SerializedName("shorts_id")  var shortId:Long?=0,
    @SerializedName("scene")  var scene:String? = "",
    @SerializedName("stage")  var stage:String? = "",
    @SerializedName("coin_tag")  var coinTag:String? = "",
    @SerializedName("coin_type")  var coinType:String? = "rcoin",
    @SerializedName("add_count")  var addCount:Int?=0,//加币数量
    @SerializedName("reduce_count")  var consumedCount:Int?=0,//消耗数量
    @SerializedName("unlock_coupon_num")  var consumedTicketCount:Int?=0,//消耗的免费解锁
    @SerializedName("audio_count")  var consumedAudioCount:Int?=0,
    @SerializedName("product_id") var skuId: String? = "",
    @SerializedName("order_id") var orderId: String? = "",
    @SerializedName("purchase_token") var purchaseToken: String? = "",
    @SerializedName("coupon_id") var couponId: Int?=null,
    @SerializedName("exp_groups") var expGroups: List<String>? = null,
    @SerializedName("is_purchase_act_v3_acc") var isPurchaseActV3Acc: Boolean = false,
    @SerializedName("game_name") var gameName: String = "",
    @SerializedName("source_page") var sourcePage: String? = null,
    @SerializedName("last_read_bids") var lastReadBids: List<Long>?=null,
    @SerializedName("task_type") var taskType: String?=null,
    @SerializedName("product_cost") var productCost: Int? = null,
    @SerializedName("used_coupon") var usedCoupon: Boolean = false,
    @SerializedName("local_order_id") var localOrderId: String? = null,
)
