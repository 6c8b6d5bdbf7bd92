/*
 * Wraps the coin, coupon, ticket, VIP and no-ad endpoints of BookCoinService. Observable calls
 * pass through JLHttpTransformer. Those typed with the envelope leave its data field to the
 * caller. Those typed with a bare payload map through dataOf, which turns a missing data field
 * into a JLHttpException carrying the envelope's code. Suspend calls return the raw envelope with
 * neither step applied. The Retrofit service is created once, on first use, from RetrofitHolder's
 * shared Retrofit.
 */
package com.daltedex.literaturemodule.coin.model

import com.daltedex.jlpurchase.http.JLHttpBaseResBean
import com.daltedex.jlpurchase.http.JLHttpException
import com.daltedex.jlpurchase.http.JLHttpTransformer
import com.daltedex.jlpurchase.model.JLPurchaseCoinRequest
import com.daltedex.library.network.retrofit.RetrofitHolder
import com.daltedex.literaturemodule.coin.bean.BookCoinDetailResult
import com.daltedex.literaturemodule.coin.bean.BookCostInfo
import com.daltedex.literaturemodule.coin.bean.BookPurchaseInfo
import com.daltedex.literaturemodule.coin.bean.CouponQueryResult
import com.daltedex.literaturemodule.coin.bean.CouponRecvResult
import com.daltedex.literaturemodule.coin.bean.ExpansionCardResult
import com.daltedex.literaturemodule.coin.bean.NoAdCardsInfo
import com.daltedex.literaturemodule.coin.bean.PurchaseConfig
import com.daltedex.literaturemodule.coin.bean.SkuResult
import com.daltedex.literaturemodule.coin.bean.SyncEventInfo
import com.daltedex.literaturemodule.coin.bean.SyncEventRequest
import com.daltedex.literaturemodule.coin.bean.UserBalanceInfo
import com.daltedex.literaturemodule.coin.service.BookCoinService
import com.daltedex.literaturemodule.ticket.bean.UnlockTicketAccount
import com.daltedex.literaturemodule.vip.subscribe.VipSubscribeInfo
import com.google.gson.Gson
import io.reactivex.Observable
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

/**
 * The coin endpoints of BookCoinService behind one object: every call builds its request, and the
 * envelope's error codes become JLHttpException errors (JLHttpTransformer). Calls whose callers
 * want the payload alone unwrap it, and an envelope without data is an error there.
 */
class BookCoinRepository {
    // The suspend calls of BookCoinService are declared in Java (a Continuation as last parameter):
    // suspendCoroutineUninterceptedOrReturn hands this coroutine's continuation to Retrofit.


    private val service: BookCoinService by lazy { RetrofitHolder.mRetrofit.create(BookCoinService::class.java) }

    /**
     * Sends an empty JLPurchaseCoinRequest and hands back the whole envelope, so data may be null
     * and the caller must check it.
     */
    fun getBalance(): Observable<JLHttpBaseResBean<UserBalanceInfo>> =
        service.getBalance(JLPurchaseCoinRequest()).compose(JLHttpTransformer())

    fun getCoinDetails(request: JLPurchaseCoinRequest): Observable<JLHttpBaseResBean<BookCoinDetailResult>> =
        service.queryRCoinsDetailList(request).compose(JLHttpTransformer())

    fun getPurchaseConfig(): Observable<JLHttpBaseResBean<PurchaseConfig>> =
        service.getPurchaseConfig(JLPurchaseCoinRequest()).compose(JLHttpTransformer())

    /**
     * The same request as getPurchaseConfig under a second name; each call builds a new request
     * Observable.
     */
    fun fetchPurchaseConfig(): Observable<JLHttpBaseResBean<PurchaseConfig>> = getPurchaseConfig()

    /**
     * Mapping through dataOf turns an envelope without data into an error, so subscribers get
     * either a VipSubscribeInfo or onError.
     */
    fun queryVipInfo(): Observable<VipSubscribeInfo> =
        service.vipSubscribeInfo(JLPurchaseCoinRequest()).compose(JLHttpTransformer()).map { dataOf(it) }

    /**
     * Shares its endpoint with getChapterCost. Here the id goes in the request's bookId field,
     * converted with toInt(). getChapterCost sends a short's id as a Long in shortId instead.
     */
    fun getCoinCost(bookId: Long): Observable<BookCostInfo> =
        service.getBookCostInfo(JLPurchaseCoinRequest(bookId = bookId.toInt())).compose(JLHttpTransformer()).map { dataOf(it) }

    fun getChapterCost(shortId: Long): Observable<BookCostInfo> =
        service.getBookCostInfo(JLPurchaseCoinRequest(shortId = shortId)).compose(JLHttpTransformer()).map { dataOf(it) }

    fun getPurchaseInfo(bookId: Long): Observable<BookPurchaseInfo> =
        service.getBookPurchaseInfo(JLPurchaseCoinRequest(bookId = bookId.toInt())).compose(JLHttpTransformer()).map { dataOf(it) }

    fun receiveUnlockTicket(): Observable<UnlockTicketAccount> =
        service.receiveUnlockTicket(JLPurchaseCoinRequest()).compose(JLHttpTransformer()).map { dataOf(it) }

    fun firstPayUnlockTicket(): Observable<UnlockTicketAccount> =
        service.firstPayUnlockTicket(JLPurchaseCoinRequest()).compose(JLHttpTransformer()).map { dataOf(it) }

    /** One page of the coupons of a tab (tag), from offset. */
    fun queryCoupon(tag: String, offset: Int, limit: Int): Observable<CouponQueryResult> =
        service.queryCoupon(JLPurchaseCoinRequest(recordTag = tag, offset = offset, limit = limit)).compose(JLHttpTransformer()).map { dataOf(it) }

    /**
     * The coupon id travels in couponId; a reply without data ends in onError through dataOf.
     */
    fun receiveCoupon(couponId: Int): Observable<CouponRecvResult> =
        service.receiveCoupon(JLPurchaseCoinRequest(couponId = couponId)).compose(JLHttpTransformer()).map { dataOf(it) }

    /**
     * The event name and book id are serialized with a new Gson instance into one JSON string,
     * which becomes the only content of SyncEventRequest; the envelope is returned whole.
     */
    fun syncBizLog(eventName: String, bookId: Int): Observable<JLHttpBaseResBean<Any>> =
        service.syncBizLog(SyncEventRequest(Gson().toJson(SyncEventInfo(eventName, bookId)))).compose(JLHttpTransformer())

    /** The no-ad card state of a pay scene (its stage and whether the account is in an ad-free term). */
    suspend fun fetchSkuListByScene(scene: String): JLHttpBaseResBean<NoAdCardsInfo> =
        suspendCoroutineUninterceptedOrReturn { service.queryNoAdsStatus(JLPurchaseCoinRequest(scene = scene), it) }

    /**
     * Suspends until Retrofit resumes the continuation with the envelope. Neither
     * JLHttpTransformer nor dataOf applies, so the caller reads the code and data itself.
     */
    suspend fun fetchCoinSkus(scene: String): JLHttpBaseResBean<SkuResult> =
        suspendCoroutineUninterceptedOrReturn { service.getSkuList(JLPurchaseCoinRequest(scene = scene), it) }

    /**
     * The stage is sent in the request's stage field; the reply has the same NoAdCardsInfo shape
     * as fetchSkuListByScene.
     */
    suspend fun fetchNoAdCardInfo(stage: String): JLHttpBaseResBean<NoAdCardsInfo> =
        suspendCoroutineUninterceptedOrReturn { service.triggerNoAdCardAct(JLPurchaseCoinRequest(stage = stage), it) }

    suspend fun fetchExpansionCard(): JLHttpBaseResBean<ExpansionCardResult> =
        suspendCoroutineUninterceptedOrReturn { service.getExpansionCardInfo(JLPurchaseCoinRequest(), it) }

    /**
     * Returns data when present. Otherwise it throws JLHttpException with the envelope's errorCode
     * and msg, or "no data" when msg is empty. Thrown inside map, the exception reaches
     * subscribers as onError.
     */
    private fun <T> dataOf(bean: JLHttpBaseResBean<T>): T =
        bean.data ?: throw JLHttpException(bean.errorCode, bean.msg.ifEmpty { "no data" })
}
