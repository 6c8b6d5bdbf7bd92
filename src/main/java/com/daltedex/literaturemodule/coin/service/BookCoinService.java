/*
 * Declares the coin, coupon, ticket, subscription and ad-free endpoints of one HTTP API for
 * Retrofit to implement. Every response wraps a call-specific bean in JLHttpBaseResBean, and every
 * request except the log sync sends a JLPurchaseCoinRequest.
 */
package com.daltedex.literaturemodule.coin.service;

import com.daltedex.jlpurchase.http.JLHttpBaseResBean;
import com.daltedex.jlpurchase.model.JLPurchaseCoinRequest;
import com.daltedex.literaturemodule.coin.bean.BookCostInfo;
import com.daltedex.literaturemodule.coin.bean.BookCoinDetailResult;
import com.daltedex.literaturemodule.coin.bean.BookPurchaseInfo;
import com.daltedex.literaturemodule.coin.bean.CouponQueryResult;
import com.daltedex.literaturemodule.coin.bean.CouponRecvResult;
import com.daltedex.literaturemodule.coin.bean.ExpansionCardResult;
import com.daltedex.literaturemodule.coin.bean.NoAdCardsInfo;
import com.daltedex.literaturemodule.coin.bean.PurchaseConfig;
import com.daltedex.literaturemodule.coin.bean.SkuResult;
import com.daltedex.literaturemodule.coin.bean.SyncEventRequest;
import com.daltedex.literaturemodule.coin.bean.UserBalanceInfo;
import com.daltedex.literaturemodule.ticket.bean.UnlockTicketAccount;
import com.daltedex.literaturemodule.vip.subscribe.VipSubscribeInfo;

import io.reactivex.Observable;

import kotlin.coroutines.Continuation;

import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Paths are relative to the Retrofit base URL and every call is a POST with the request as body.
 * Methods returning Observable give a stream; those taking a Continuation are Kotlin suspend functions and
 * must be called from a coroutine.
 */
public interface BookCoinService {
    // 获取章节收费标准
    @POST("a/api/go/joylit/chapter_cost")
    Observable<JLHttpBaseResBean<BookCostInfo>> getBookCostInfo(@Body JLPurchaseCoinRequest request);

    //获取图书解锁信息
    @POST("a/api/go/joylit/book_unlock_info")
    Observable<JLHttpBaseResBean<BookPurchaseInfo>> getBookPurchaseInfo(@Body JLPurchaseCoinRequest request);

    /**
     * Uploads business log events; the payload is typed Object, so no specific result bean is
     * parsed.
     */
    @POST("a/api/go/joylit/sync_biz_log")
    Observable<JLHttpBaseResBean<Object>> syncBizLog(@Body SyncEventRequest request);

    // 查询阅币详单
    @POST("a/api/s/motivation/coin_records")
    Observable<JLHttpBaseResBean<BookCoinDetailResult>> queryRCoinsDetailList(@Body JLPurchaseCoinRequest request);

    // 获取用户阅币余额
    @POST("a/api/go/motivation/balance")
    Observable<JLHttpBaseResBean<UserBalanceInfo>> getBalance(@Body JLPurchaseCoinRequest request);

    /**
     * Claims unlock tickets and returns the resulting ticket account.
     */
    @POST("a/api/go/joylit/unlock_coupon_recv")
    Observable<JLHttpBaseResBean<UnlockTicketAccount>> receiveUnlockTicket(@Body JLPurchaseCoinRequest request);

    /**
     * Has the same result type as the plain claim but uses a separate path for tickets granted
     * after a purchase.
     */
    @POST("a/api/go/joylit/unlock_coupon_recv_after_purchase")
    Observable<JLHttpBaseResBean<UnlockTicketAccount>> firstPayUnlockTicket(@Body JLPurchaseCoinRequest request);

    // 获取阅币配置信息
    @POST("a/api/go/joylit/g_conf")
    Observable<JLHttpBaseResBean<PurchaseConfig>> getPurchaseConfig(@Body JLPurchaseCoinRequest request);

    /**
     * Lists coupons; receiveCoupon below claims one and returns a CouponRecvResult.
     */
    @POST("a/api/go/joylit/coupon_list")
    Observable<JLHttpBaseResBean<CouponQueryResult>> queryCoupon(@Body JLPurchaseCoinRequest request);

    @POST("a/api/go/joylit/coupon_recv")
    Observable<JLHttpBaseResBean<CouponRecvResult>> receiveCoupon(@Body JLPurchaseCoinRequest request);

    /**
     * As a suspend function, its declared Object return is how Kotlin compiles suspension; the
     * real result arrives through the continuation.
     */
    @POST("a/api/go/joylit/expansion_card_info")
    Object getExpansionCardInfo(@Body JLPurchaseCoinRequest request, Continuation<? super JLHttpBaseResBean<ExpansionCardResult>> continuation);

    /**
     * Fetches subscription commodities as VipSubscribeInfo through an Observable, unlike the
     * suspend calls around it.
     */
    @POST("a/api/go/joylit/me_subscribe_commodities")
    Observable<JLHttpBaseResBean<VipSubscribeInfo>> vipSubscribeInfo(@Body JLPurchaseCoinRequest request);

    /**
     * Suspend call returning the commodity list wrapped in SkuResult.
     */
    @POST("a/api/go/joylit/commodities")
    Object getSkuList(@Body JLPurchaseCoinRequest request, Continuation<? super JLHttpBaseResBean<SkuResult>> continuation);

    /**
     * Reads the no-ad card status.
     */
    @POST("a/api/go/joylit/commodity_status")
    Object queryNoAdsStatus(@Body JLPurchaseCoinRequest request, Continuation<? super JLHttpBaseResBean<NoAdCardsInfo>> continuation);

    /**
     * Posts to the no-ad card start-term path and returns the same NoAdCardsInfo type as the
     * status query above.
     */
    @POST("a/api/go/joylit/no_ad_card_start_term")
    Object triggerNoAdCardAct(@Body JLPurchaseCoinRequest request, Continuation<? super JLHttpBaseResBean<NoAdCardsInfo>> continuation);
}
