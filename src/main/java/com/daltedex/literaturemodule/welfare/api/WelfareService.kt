package com.daltedex.literaturemodule.welfare.api

import com.daltedex.jlpurchase.http.JLHttpBaseResBean
import com.daltedex.jlpurchase.http.JLHttpException
import com.daltedex.jlpurchase.http.JLHttpTransformer
import com.daltedex.jlpurchase.model.JLPurchaseCoinRequest
import com.daltedex.jlpurchase.model.WelfareUnlockChallengeEntity
import com.daltedex.library.network.retrofit.RetrofitHolder
import com.daltedex.literaturemodule.welfare.bean.ContinueReadTaskReward
import com.daltedex.literaturemodule.welfare.bean.WelfareActBigCoinsReward
import com.daltedex.literaturemodule.welfare.bean.WelfareActThanksGiving
import com.daltedex.literaturemodule.welfare.bean.WelfareBookResult
import com.daltedex.literaturemodule.welfare.bean.WelfareCenterResult
import com.daltedex.literaturemodule.welfare.bean.WelfareDoTaskResult
import com.daltedex.literaturemodule.welfare.bean.WelfareHeyBeautyEntity
import com.daltedex.literaturemodule.welfare.bean.WelfareLuckyDayResult
import com.daltedex.literaturemodule.welfare.bean.WelfarePurchaseActEntity
import com.daltedex.literaturemodule.welfare.bean.WelfareReadingBountyEntity
import com.daltedex.literaturemodule.welfare.bean.WelfareReadingChallengeEntity
import com.daltedex.literaturemodule.welfare.bean.WelfareSeriesBookAct
import com.daltedex.literaturemodule.welfare.bean.WelfareSignInResult
import com.daltedex.literaturemodule.welfare.bean.WelfareTaskEntity
import com.daltedex.literaturemodule.welfare.festival.bean.ActFestivalDrawResult
import com.daltedex.literaturemodule.welfare.service.WelfareService as WelfareApi
import io.reactivex.Observable

/**
 * The welfare calls as WelfareManager and the delegates make them: each builds the request body of
 * the Retrofit interface (welfare.service.WelfareService), maps the envelope's error codes to
 * JLHttpException (JLHttpTransformer) and hands on the payload. An envelope without data is an
 * error, since Rx streams carry no null.
 */
class WelfareService {

    private val api: WelfareApi by lazy { RetrofitHolder.mRetrofit.create(WelfareApi::class.java) }

    /** The centre's modules; the ids of the last read books go along for the reading tasks. */
    fun fetchWelfareCenter(lastAccountId: String, bookIds: List<Long>?): Observable<WelfareCenterResult> =
        data(api.fetchWelfareCenter(JLPurchaseCoinRequest(lastReadBids = bookIds)))

    fun doSignIn(): Observable<WelfareSignInResult> = data(api.doSignIn(JLPurchaseCoinRequest()))

    /**
     * progress is the book the reading task counted (extra_book_id); reward asks for the half
     * reward of the sign-in group as well.
     */
    fun doTask(taskId: String, progress: Int = 0, bookId: Int = 0, chapterId: Int = 0, reward: Boolean = false): Observable<WelfareDoTaskResult> =
        data(api.doTask(JLPurchaseCoinRequest(welfareTaskId = taskId, welfareBookId = progress, bookId = bookId,
            chapterId = chapterId, extraWithSignHalf = reward)))

    fun doReadingTasks(taskIds: List<String>): Observable<WelfareDoTaskResult> =
        data(api.doBatchTask(JLPurchaseCoinRequest(welfareTaskIds = taskIds)))

    fun getWelfareTask(): Observable<WelfareTaskEntity> = data(api.fetchReadingAct(JLPurchaseCoinRequest()))

    /** The recommended books of the new-book task. */
    fun fetchNewBooks(): Observable<WelfareBookResult> =
        api.fetchWelfareBooks(scene = "new_book", allBrowseBookIds = emptyList(), todayBrowseBookIds = emptyList())
            .map { it.data ?: WelfareBookResult() }

    fun fetchDiscoverNew(): Observable<WelfareBookResult> = fetchNewBooks()

    fun thirdPartyClick(url: String): Observable<Unit> = api.thirdPartyClick(url)

    fun joinReadingChallenge(modeId: Int): Observable<WelfareReadingChallengeEntity> =
        data(api.joinReadingChallenge(JLPurchaseCoinRequest(challengeModeId = modeId)))

    /** The caller reads the envelope's code itself. */
    fun upReadingChallenge() = api.upReadingChallenge(JLPurchaseCoinRequest())

    fun doReadingChallenge(): Observable<WelfareDoTaskResult> = data(api.doReadingChallenge(JLPurchaseCoinRequest()))

    fun fetchReadingBounty(): Observable<WelfareReadingBountyEntity> = data(api.fetchReadingBounty(JLPurchaseCoinRequest()))

    /** The chosen bounty mode goes as the selected mode (select_id). */
    fun joinReadingBounty(type: Int): Observable<WelfareReadingBountyEntity> =
        data(api.joinReadingBounty(JLPurchaseCoinRequest(challengeModeId = type)))

    fun upgradeReadingBounty(type: Int): Observable<WelfareReadingBountyEntity> =
        data(api.upgradeReadingBounty(JLPurchaseCoinRequest(challengeModeId = type)))

    fun joinUnlockChallenge(): Observable<WelfareUnlockChallengeEntity> = data(api.joinUnlockChallenge(JLPurchaseCoinRequest()))

    fun doUnlockChallenge(): Observable<WelfareDoTaskResult> = data(api.doUnlockChallenge(JLPurchaseCoinRequest()))

    fun getActFestival(): Observable<WelfareActThanksGiving> = data(api.fetchActThanksGiving(JLPurchaseCoinRequest()))

    fun drawActFestival(): Observable<ActFestivalDrawResult> = data(api.drawActThanksGiving(JLPurchaseCoinRequest()))

    fun claimBigCoins(): Observable<WelfareActBigCoinsReward> = data(api.bigCoinsRecv(JLPurchaseCoinRequest()))

    fun getGameEntity(gameName: String): Observable<WelfareHeyBeautyEntity> =
        data(api.fetchHeyBeautyAct(JLPurchaseCoinRequest(gameName = gameName)))

    fun doHeyBeautyTask(gameName: String): Observable<WelfareDoTaskResult> =
        data(api.doHeyBeautyAct(JLPurchaseCoinRequest(gameName = gameName)))

    val purchaseAct: Observable<WelfarePurchaseActEntity>
        get() = data(api.fetchPurchaseAct(JLPurchaseCoinRequest()))

    fun seriesBookActStart(): Observable<WelfareSeriesBookAct> = data(api.seriesBookActStart(JLPurchaseCoinRequest()))

    /** The finished step of the series-book act goes as the task type. */
    fun seriesBookActFinish(type: String?): Observable<ContinueReadTaskReward> =
        data(api.seriesBookActFinish(JLPurchaseCoinRequest(taskType = type)))

    /** The books of the reading bounty: the reading-benefits recommendations of the bounty scene. */
    fun getReadingBountyBooks(): Observable<WelfareBookResult> =
        api.fetchWelfareBooks(scene = "reading_bounty", allBrowseBookIds = emptyList(), todayBrowseBookIds = emptyList())
            .map { it.data ?: WelfareBookResult() }

    /** A read-app landing task is claimed like the game-play act, by its game name. */
    fun doReadAppTask(gameName: String): Observable<WelfareDoTaskResult> =
        data(api.doHeyBeautyAct(JLPurchaseCoinRequest(gameName = gameName)))

    fun claimReadingGift(scene: String): Observable<WelfareDoTaskResult> =
        data(api.claimReadingGift(JLPurchaseCoinRequest(taskType = scene)))

    fun triggerLuckyDay(): Observable<WelfareLuckyDayResult> = data(api.triggerLuckyDay(JLPurchaseCoinRequest()))

    fun queryLuckyDayInfo(): Observable<WelfareLuckyDayResult> = data(api.queryLuckyDayInfo(JLPurchaseCoinRequest()))

    fun claimLuckyDayReward(): Observable<WelfareLuckyDayResult> = data(api.claimLuckyDayReward(JLPurchaseCoinRequest()))

    private fun <T> data(call: Observable<JLHttpBaseResBean<T>>): Observable<T> =
        call.compose(JLHttpTransformer()).map { it.data ?: throw JLHttpException(it.errorCode, it.msg.ifEmpty { "no data" }) }
}
