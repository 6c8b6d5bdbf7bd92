/*
 * Declares the Retrofit endpoints used to query, sync, buy and restore purchases; each method
 * sends its request object as the POST body and returns an RxJava Observable of the decoded reply.
 * The paths have no leading slash, so Retrofit resolves them relative to the base URL and keeps
 * any path segment the base URL already has.
 */
package com.daltedex.jlpurchase.http;

import com.daltedex.jlpurchase.model.JLPurchaseConsumeRequest;
import com.daltedex.jlpurchase.model.JLPurchaseCoinRequest;
import com.daltedex.jlpurchase.model.JLPurchaseNoAdCardResponse;
import com.daltedex.jlpurchase.model.JLPurchaseOrderList;
import com.daltedex.jlpurchase.model.JLPurchaseNoAdCardRequest;
import com.daltedex.jlpurchase.model.JLPurchaseUserBalance;
import com.daltedex.jlpurchase.model.JLRestoreCoinsRequest;
import com.daltedex.jlpurchase.model.JLRestoreCoinsResponse;

import io.reactivex.Observable;

import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Request and reply types are shared: three calls take JLPurchaseCoinRequest, the no-ad-card and
 * subscription calls share both their request and reply types, and the two restore calls share
 * theirs; syncConsumedOrderList alone returns JLHttpResEmptyData with no data type.
 */
public interface JLPurchaseService {

    // 查询所有未消耗的订单
    @POST("a/api/go/purchase/not_consumed_orders")
    Observable<JLHttpBaseResBean<JLPurchaseOrderList>>
    queryUnConsumedOrderList(@Body JLPurchaseCoinRequest request);

    // 同步所有消耗的订单
    @POST("a/api/go/purchase/consume_orders")
    Observable<JLHttpResEmptyData>
    syncConsumedOrderList(@Body JLPurchaseConsumeRequest request);

    // R币消耗广告
    @POST("a/api/go/motivation/reduce_coin")
    Observable<JLHttpBaseResBean<JLPurchaseUserBalance>>
    consumeRCoinsFreeAds(@Body JLPurchaseCoinRequest request);

    // 购买R币
    @POST("a/api/go/joylit/add_coin_purchase")
    Observable<JLHttpBaseResBean<JLPurchaseUserBalance>>
    purchaseRCoins(@Body JLPurchaseCoinRequest request);

    // 购买无广告卡
    @POST("a/api/go/joylit/no_ad_card_pay_callback")
    Observable<JLHttpBaseResBean<JLPurchaseNoAdCardResponse>>
    purchaseNoAdCard(@Body JLPurchaseNoAdCardRequest request);

    // 购买订阅
    @POST("a/api/go/joylit/subscribe_callback")
    Observable<JLHttpBaseResBean<JLPurchaseNoAdCardResponse>>
    purchaseSubs(@Body JLPurchaseNoAdCardRequest request);

    // 恢复R币
    @POST("a/api/go/reader/rcoin_restore")
    Observable<JLHttpBaseResBean<JLRestoreCoinsResponse>>
    restoreCoins(@Body JLRestoreCoinsRequest request);

    // 恢复订阅
    @POST("a/api/go/joylit/rcoin_restore_subscribe")
    Observable<JLHttpBaseResBean<JLRestoreCoinsResponse>>
    restoreSubs(@Body JLRestoreCoinsRequest request);

}
