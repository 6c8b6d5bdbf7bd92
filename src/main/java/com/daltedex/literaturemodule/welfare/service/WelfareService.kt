/*
 * Declares the Retrofit endpoints of the welfare feature, each returning an RxJava Observable.
 * Every POST sends a JLPurchaseCoinRequest body and gets a JLHttpBaseResBean wrapping a result
 * type chosen per endpoint, so callers build one request type and unwrap one envelope. The book
 * recommendation call is instead a GET with query parameters, some of whose defaults read account,
 * gender and campaign state, and it returns an HttpResult. Endpoints come in groups per activity,
 * such as detail, start, upgrade or renew and recv paths, and several recv calls share
 * WelfareDoTaskResult as their reward type.
 */
package com.daltedex.literaturemodule.welfare.service

import com.daltedex.dialer.base.account.AccountUtil
import com.daltedex.dialer.base.account.user.UserInfoManager
import com.daltedex.jlpurchase.http.JLHttpBaseResBean
import com.daltedex.jlpurchase.model.JLPurchaseCoinRequest
import com.daltedex.jlpurchase.model.WelfareUnlockChallengeEntity
import com.daltedex.library.adjust.CampaignConfig
import com.daltedex.library.ezalter.EzUtil
import com.daltedex.library.net.model.HttpResult
import com.daltedex.library.net.model.ActionResult as ResultModel
import com.daltedex.literaturemodule.welfare.bean.ContinueReadTaskReward
import com.daltedex.literaturemodule.welfare.bean.WelfareActBigCoinsReward
import com.daltedex.literaturemodule.welfare.bean.WelfareActThanksGiving
import com.daltedex.literaturemodule.welfare.bean.WelfareBookResult
import com.daltedex.literaturemodule.welfare.bean.WelfareCenterResult
import com.daltedex.literaturemodule.welfare.bean.WelfareDoTaskResult
import com.daltedex.literaturemodule.welfare.bean.WelfareHeyBeautyEntity
import com.daltedex.literaturemodule.welfare.bean.WelfarePurchaseActEntity
import com.daltedex.literaturemodule.welfare.bean.WelfareReadingBountyEntity
import com.daltedex.literaturemodule.welfare.bean.WelfareReadingChallengeEntity
import com.daltedex.literaturemodule.welfare.bean.WelfareSeriesBookAct
import com.daltedex.literaturemodule.welfare.bean.WelfareSignInResult
import com.daltedex.literaturemodule.welfare.bean.WelfareTaskEntity
import com.daltedex.literaturemodule.welfare.festival.bean.ActFestivalDrawResult
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import com.daltedex.literaturemodule.welfare.bean.WelfareLuckyDayResult
import retrofit2.http.Url

interface WelfareService {

    /**
     * Paths without a leading slash, as in all annotated paths here, are resolved against the base
     * URL of the Retrofit instance that creates this interface.
     */
    @POST("a/api/go/joylit/incentive_center")
    fun fetchWelfareCenter(@Body request: JLPurchaseCoinRequest): Observable<JLHttpBaseResBean<WelfareCenterResult>>

    /**
     * Shares both request and result types with doTask, so the single and batch paths parse the
     * reward the same way.
     */
    @POST("a/api/go/joylit/finish_task_batch")
    fun doBatchTask(@Body request: JLPurchaseCoinRequest): Observable<JLHttpBaseResBean<WelfareDoTaskResult>>

    @POST("a/api/go/joylit/finish_task")
    fun doTask(@Body request: JLPurchaseCoinRequest): Observable<JLHttpBaseResBean<WelfareDoTaskResult>>

    /**
     * The reading activities come back as WelfareTaskEntity, while claimReadingGift below reports
     * its reward as WelfareDoTaskResult.
     */
    @POST("a/api/go/joylit/reading_activities")
    fun fetchReadingAct(@Body request: JLPurchaseCoinRequest): Observable<JLHttpBaseResBean<WelfareTaskEntity>>

    @POST("a/api/go/joylit/purchase_act")
    fun fetchPurchaseAct(@Body request: JLPurchaseCoinRequest): Observable<JLHttpBaseResBean<WelfarePurchaseActEntity>>

    @POST("a/api/go/joylit/do_sign")
    fun doSignIn(@Body request: JLPurchaseCoinRequest): Observable<JLHttpBaseResBean<WelfareSignInResult>>

    /**
     * Start returns the activity state as WelfareSeriesBookAct, while finish returns
     * ContinueReadTaskReward, so the two calls of this activity parse different types.
     */
    @POST("a/api/go/joylit/series_book_act_start")
    fun seriesBookActStart(@Body request: JLPurchaseCoinRequest): Observable<JLHttpBaseResBean<WelfareSeriesBookAct>>

    @POST("a/api/go/joylit/series_book_act_finish")
    fun seriesBookActFinish(@Body request: JLPurchaseCoinRequest): Observable<JLHttpBaseResBean<ContinueReadTaskReward>>

    /**
     * The default arguments are evaluated on every call, so token, gender and campaign values are
     * read fresh each time. campaign_bid falls back to 0 when no book id is returned, and
     * force_insert_bid is 1 only when EzUtil.isNewCampEligible() is true.
     */
    @GET("hiReader/book/joylit_reading_benefits_rcd")
    fun fetchWelfareBooks(
        @Query("_token") token: String = AccountUtil.getAuthToken(),
        @Query("gender") gender: Int = UserInfoManager.getGender(),
        @Query("campaign_bid") campaignBid: Long = CampaignConfig.getBookIdOutsideSpecialRange()
            ?: 0,
        @Query("force_insert_bid") forceInsertBid: Int = if (EzUtil.isNewCampEligible()) 1 else 0,
        @Query("scene") scene: String,
        @Query("all_browse_book_ids") allBrowseBookIds: List<Long>,
        @Query("today_browse_book_ids") todayBrowseBookIds: List<Long>
    ): Observable<HttpResult<WelfareBookResult>>

    @GET
    fun thirdPartyClick(@Url url: String): Observable<Unit>

    @POST("a/api/go/joylit/reading_challenge_start")
    fun joinReadingChallenge(@Body request: JLPurchaseCoinRequest): Observable<JLHttpBaseResBean<WelfareReadingChallengeEntity>>

    /**
     * The only endpoint here whose envelope carries the ActionResult imported under the alias
     * ResultModel, rather than an activity entity or a reward.
     */
    @POST("a/api/go/joylit/reading_challenge_upgrade")
    fun upReadingChallenge(@Body request: JLPurchaseCoinRequest): Observable<JLHttpBaseResBean<ResultModel>>

    /**
     * Claiming the challenge reward yields WelfareDoTaskResult, the same type doTask returns.
     */
    @POST("a/api/go/joylit/reading_challenge_recv")
    fun doReadingChallenge(@Body request: JLPurchaseCoinRequest): Observable<JLHttpBaseResBean<WelfareDoTaskResult>>

    /**
     * Detail, join and renew of the bounty all return WelfareReadingBountyEntity, so one parser
     * covers the state after any of the three calls.
     */
    @POST("a/api/go/joylit/reading_bounty_detail")
    fun fetchReadingBounty(@Body request: JLPurchaseCoinRequest): Observable<JLHttpBaseResBean<WelfareReadingBountyEntity>>

    @POST("a/api/go/joylit/reading_bounty_start")
    fun joinReadingBounty(@Body request: JLPurchaseCoinRequest): Observable<JLHttpBaseResBean<WelfareReadingBountyEntity>>

    @POST("a/api/go/joylit/reading_bounty_renew")
    fun upgradeReadingBounty(@Body request: JLPurchaseCoinRequest): Observable<JLHttpBaseResBean<WelfareReadingBountyEntity>>

    /**
     * WelfareUnlockChallengeEntity is imported from the jlpurchase model package, unlike most
     * result types here, which come from the welfare bean package.
     */
    @POST("a/api/go/joylit/unlock_challenge_act_start")
    fun joinUnlockChallenge(@Body request: JLPurchaseCoinRequest): Observable<JLHttpBaseResBean<WelfareUnlockChallengeEntity>>

    @POST("a/api/go/joylit/unlock_challenge_act_recv")
    fun doUnlockChallenge(@Body request: JLPurchaseCoinRequest): Observable<JLHttpBaseResBean<WelfareDoTaskResult>>

    @POST("a/api/go/joylit/thanksgivings2024_detail")
    fun fetchActThanksGiving(@Body request: JLPurchaseCoinRequest): Observable<JLHttpBaseResBean<WelfareActThanksGiving>>

    /**
     * The draw result is an ActFestivalDrawResult from the festival bean package, not a welfare
     * bean.
     */
    @POST("a/api/go/joylit/thanksgivings2024_draw")
    fun drawActThanksGiving(@Body request: JLPurchaseCoinRequest): Observable<JLHttpBaseResBean<ActFestivalDrawResult>>

    @POST("a/api/go/joylit/thanksgivings2024_big_coins_recv")
    fun bigCoinsRecv(@Body request: JLPurchaseCoinRequest): Observable<JLHttpBaseResBean<WelfareActBigCoinsReward>>

    @POST("a/api/go/joylit/game_play_act_detail")
    fun fetchHeyBeautyAct(@Body request: JLPurchaseCoinRequest): Observable<JLHttpBaseResBean<WelfareHeyBeautyEntity>>

    /**
     * Claiming this activity's reward also returns WelfareDoTaskResult.
     */
    @POST("a/api/go/joylit/game_play_act_recv")
    fun doHeyBeautyAct(@Body request: JLPurchaseCoinRequest): Observable<JLHttpBaseResBean<WelfareDoTaskResult>>

    /**
     * The lucky-day (spend-and-get) activity: trigger asks for the offer, detail reads it, recv claims
     * the reward earned by the purchases made during the offer.
     */
    @POST("a/api/go/joylit/purchase_act_an_trigger")
    fun triggerLuckyDay(@Body request: JLPurchaseCoinRequest): Observable<JLHttpBaseResBean<WelfareLuckyDayResult>>

    /**
     * Trigger, detail and claim all return WelfareLuckyDayResult, so each of the three calls
     * yields the same result type.
     */
    @POST("a/api/go/joylit/purchase_act_an_detail")
    fun queryLuckyDayInfo(@Body request: JLPurchaseCoinRequest): Observable<JLHttpBaseResBean<WelfareLuckyDayResult>>

    @POST("a/api/go/joylit/purchase_act_an_recv")
    fun claimLuckyDayReward(@Body request: JLPurchaseCoinRequest): Observable<JLHttpBaseResBean<WelfareLuckyDayResult>>

    /** Claims a gift of the v2 reading activity; the scene ("this" or "last") goes as the task type. */
    @POST("a/api/go/joylit/reading_activities_gift_recv")
    fun claimReadingGift(@Body request: JLPurchaseCoinRequest): Observable<JLHttpBaseResBean<WelfareDoTaskResult>>

}
