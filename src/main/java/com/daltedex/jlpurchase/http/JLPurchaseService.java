package com.daltedex.jlpurchase.http;

import com.daltedex.jlpurchase.model.JLPurchaseConsumeRequest;
import com.daltedex.jlpurchase.model.JLPurchaseCoinRequest;
import com.daltedex.jlpurchase.model.JLPurchaseNoAdCardResponse;
import com.daltedex.jlpurchase.model.JLPurchaseOrderList;
import com.daltedex.jlpurchase.model.PurchaseNoAdCardRequest;
import com.daltedex.jlpurchase.model.PurchaseUserBalance;
import com.daltedex.jlpurchase.model.RestoreCoinsRequest;
import com.daltedex.jlpurchase.model.RestoreCoinsResponse;

import io.reactivex.l;

import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Paths have no leading slash, so Retrofit resolves them against the base URL's path rather than
 * its host root.
 */
public interface JLPurchaseService {

    // 查询所有未消耗的订单
    @POST("a/api/go/purchase/not_consumed_orders")
    l<JLHttpBaseResBean<JLPurchaseOrderList>>
    queryUnConsumedOrderList(@Body JLPurchaseCoinRequest request);

    // 同步所有消耗的订单
    @POST("a/api/go/purchase/consume_orders")
    l<JLHttpResEmptyData>
    syncConsumedOrderList(@Body JLPurchaseConsumeRequest request);

    // R币消耗广告
    @POST("a/api/go/motivation/reduce_coin")
    l<JLHttpBaseResBean<PurchaseUserBalance>>
    consumeRCoinsFreeAds(@Body JLPurchaseCoinRequest request);

    // 购买R币
    @POST("a/api/go/joylit/add_coin_purchase")
    l<JLHttpBaseResBean<PurchaseUserBalance>>
    purchaseRCoins(@Body JLPurchaseCoinRequest request);

    // 购买无广告卡
    @POST("a/api/go/joylit/no_ad_card_pay_callback")
    l<JLHttpBaseResBean<JLPurchaseNoAdCardResponse>>
    purchaseNoAdCard(@Body PurchaseNoAdCardRequest request);

    // 购买订阅
    @POST("a/api/go/joylit/subscribe_callback")
    l<JLHttpBaseResBean<JLPurchaseNoAdCardResponse>>
    purchaseSubs(@Body PurchaseNoAdCardRequest request);

    // 恢复R币
    @POST("a/api/go/reader/rcoin_restore")
    l<JLHttpBaseResBean<RestoreCoinsResponse>>
    restoreCoins(@Body RestoreCoinsRequest request);

    // 恢复订阅
    @POST("a/api/go/joylit/rcoin_restore_subscribe")
    l<JLHttpBaseResBean<RestoreCoinsResponse>>
    restoreSubs(@Body RestoreCoinsRequest request);

}
