/*
 * Entry point for purchase-related server calls. Each method calls the Retrofit JLPurchaseService
 * and composes the result through a transformer. Callers therefore receive success codes as items
 * and every other code as a JLHttpException error.
 */
package com.daltedex.jlpurchase.http

import com.daltedex.jlpurchase.model.JLPurchaseCoinRequest
import com.daltedex.jlpurchase.model.JLPurchaseConsumeRequest
import com.daltedex.jlpurchase.model.JLPurchaseNoAdCardResponse
import com.daltedex.jlpurchase.model.JLPurchaseOrderList
import com.daltedex.jlpurchase.model.PurchaseNoAdCardRequest
import com.daltedex.jlpurchase.model.PurchaseUserBalance
import com.daltedex.jlpurchase.model.RestoreCoinsRequest
import com.daltedex.jlpurchase.model.RestoreCoinsResponse
import com.daltedex.library.network.retrofit.RetrofitHolder
import io.reactivex.Observable

object JLPurchaseRepository {
    /**
     * Created once from the shared Retrofit instance when the object is first accessed.
     */
    private val service: JLPurchaseService =
        RetrofitHolder.mRetrofit.create(JLPurchaseService::class.java)

    /**
     * Both coin calls return the user balance in data, which can still be null when a success code
     * comes back without it.
     */
    fun consumeRCoinsFreeAds(requestBean: JLPurchaseCoinRequest): Observable<JLHttpBaseResBean<PurchaseUserBalance>> =
        service.consumeRCoinsFreeAds(requestBean)
            .compose(JLHttpTransformer())

    fun purchaseRCoins(requestBean: JLPurchaseCoinRequest): Observable<JLHttpBaseResBean<PurchaseUserBalance>> =
        service.purchaseRCoins(requestBean)
            .compose(JLHttpTransformer())

    fun queryUnConsumedOrderList(request: JLPurchaseCoinRequest): Observable<JLHttpBaseResBean<JLPurchaseOrderList>> =
        service.queryUnConsumedOrderList(
            request
        )
            .compose(JLHttpTransformer())

    /**
     * This endpoint returns no payload, so it uses the empty-envelope transformer, which does not
     * send the 40009 kick-out event.
     */
    fun syncConsumedOrderList(requestBean: JLPurchaseConsumeRequest): Observable<JLHttpResEmptyData> =
        service.syncConsumedOrderList(requestBean)
            .compose(JLHttpEmptyTransformer())

    /**
     * Subscription and no-ad-card purchases share request and response types and differ only in
     * the endpoint called.
     */
    fun purchaseSubs(request: PurchaseNoAdCardRequest): Observable<JLHttpBaseResBean<JLPurchaseNoAdCardResponse>> {
        return service.purchaseSubs(request)
            .compose(JLHttpTransformer())
    }

    fun purchaseNoAdCard(request: PurchaseNoAdCardRequest): Observable<JLHttpBaseResBean<JLPurchaseNoAdCardResponse>> {
        return service.purchaseNoAdCard(request)
            .compose(JLHttpTransformer())
    }

    fun restoreSubs(request: RestoreCoinsRequest): Observable<JLHttpBaseResBean<RestoreCoinsResponse>> =
        service.restoreSubs(request)
            .compose(JLHttpTransformer())

    fun restoreCoins(request: RestoreCoinsRequest): Observable<JLHttpBaseResBean<RestoreCoinsResponse>> =
        service.restoreCoins(request)
            .compose(JLHttpTransformer())
}
