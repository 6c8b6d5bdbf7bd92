/*
 * Sends purchase-related requests to the server through JLPurchaseRepository and reports the
 * outcome through optional callbacks. The calls cover spending coins or coupons, crediting a coin
 * SKU after payment, activating no-ad cards or subscriptions, restoring past orders, syncing
 * consumed orders and fetching unconsumed ones. Each call builds a request model, subscribes to
 * the repository stream and disposes its own Disposable from inside both the success and error
 * handlers, so no subscription is kept on the instance. The purchase calls also log a
 * "purchase_api_start" event before the request and a "purchase_api_end" event with status and
 * error code when it finishes.
 */
package com.daltedex.jlpurchase.http

import android.util.Log
import com.daltedex.jlpurchase.billing.JLBillingDataHandler
import com.daltedex.jlpurchase.callback.SubscriptionTracker
import com.daltedex.jlpurchase.model.JLOrderBean
import com.daltedex.jlpurchase.model.JLOrderReceiptInfo
import com.daltedex.jlpurchase.model.JLPurchaseCoinRequest
import com.daltedex.jlpurchase.model.JLPurchaseConsumeRequest
import com.daltedex.jlpurchase.model.JLPurchaseNoAdCardResponse
import com.daltedex.jlpurchase.model.JLPurchaseOrderList
import com.daltedex.jlpurchase.model.JLPurchaseSkuBookCoins
import com.daltedex.jlpurchase.model.PurchaseNoAdCardRequest
import com.daltedex.jlpurchase.model.PurchaseUserBalance
import com.daltedex.jlpurchase.model.RestoreCoinsRequest
import com.daltedex.jlpurchase.model.RestoreCoinsResponse
import com.daltedex.library.utils.rx.LifecycleTransformers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Holds no state, so one instance can run several requests at once; each request keeps its
 * Disposable in a local variable captured by its handlers.
 */
class PurchaseRequester {
    /**
     * Null-safe and skips Disposables already disposed, so a handler can call it even when the
     * stream has already terminated.
     */
    private fun disposeSubscription(subscription: Disposable?) {
        subscription?.let {
            if (!it.isDisposed) {
                it.dispose()
            }
        }
    }

    /**
     * Reports the spend to the server and passes the returned balance on a zero errorCode. Any
     * other errorCode or a stream error yields null, so callers cannot tell a server rejection
     * from a network failure.
     */
    fun consumeRCoinsOrCoupon(
        tag: String,
        bookId: Int,
        chapterId: Int,
        consumedRcoin: Int,
        consumedTicketCount: Int = 0,
        consumedAudioCount: Int = 0,
        callback: ((data: PurchaseUserBalance?) -> Unit)? = null
    ) {
        // recordTag carries the caller's tag so the server record can be matched to the caller's
        // action.
        val data = JLPurchaseCoinRequest(bookId = bookId, chapterId = chapterId, recordTag = tag)

        // A positive coupon count selects coupon mode, and the coin counts are then left unset.
        // For example, consumedTicketCount = 2 with consumedRcoin = 30 sends "unlock_coupon" with
        // a ticket count of 2 and no coin count. Zero or negative coupon counts fall through to
        // the "rcoin" branch.
        if (consumedTicketCount > 0) {
            data.coinType = "unlock_coupon"
            data.consumedTicketCount = consumedTicketCount
        } else {
            data.coinType = "rcoin"
            data.consumedCount = consumedRcoin
            data.consumedAudioCount = consumedAudioCount
        }

        // Declared before assignment so the handlers below can capture it and dispose the
        // subscription once a result arrives.
        var subscription: Disposable? = null
        subscription = JLPurchaseRepository
            .consumeRCoinsFreeAds(data).compose(LifecycleTransformers.ioMainTransformer())
            .subscribe({
                // Only errorCode 0 counts as success here. Unlike the purchase calls, 40117 is not
                // accepted.
                if (it.errorCode == 0) {
                    callback?.invoke(it.data)
                } else {
                    callback?.invoke(null)
                }
                disposeSubscription(subscription)
            }, {
                // A Throwable without a message logs an empty string.
                Log.e("JL_Purchase", it.message ?: "")
                callback?.invoke(null)
                disposeSubscription(subscription)
            })
    }


    // 具体商品内购；
    fun subscribeBook(
        bookId: Int,
        skuId: String,
        sectionIndex: Int,
        purchaseToken: String?,
        orderId: String?,
        origin: String? = null,
        localData: JLPurchaseSkuBookCoins? = null,
        purchaseReportId: Int? = null,
        usedCoupon: Boolean = false,
        localOrderId: String? = null,
        callback: ((success: Boolean, coins: JLPurchaseSkuBookCoins, purchaseToken: String?, orderId: String?, origin: String?, balance: Int?, responseData: PurchaseUserBalance?) -> Unit)? = null
    ) {
        // The SKU comes from localData when given; otherwise it is looked up by skuId and stamped
        // with this order's id and token. A supplied localData keeps whatever orderId and
        // purchaseToken it already holds. If neither source yields a SKU, the method returns
        // without calling the server or the callback.
        val bookCoins = localData ?: JLBillingDataHandler.getInstance().findSkuById(skuId)?.apply {
            this.orderId = orderId
            this.purchaseToken = purchaseToken
        }
        bookCoins ?: return
        if (bookCoins.skuType?.contentEquals("subs") == true) { // 订阅类商品不在此处理
            return
        }

        // Assigned only after the start event is logged. The handlers read it when they fire and
        // dispose it then.
        var subscription: Disposable? = null
        // addCount comes from the SKU's allRewardCount, and the caller's purchaseReportId is sent
        // in the productCost field.
        val data = JLPurchaseCoinRequest(
            bookId = bookId,
            addCount = bookCoins.allRewardCount,
            skuId = skuId,
            orderId = orderId,
            purchaseToken = purchaseToken,
            productCost = purchaseReportId,
            usedCoupon = usedCoupon,
            localOrderId = localOrderId
        )

        // productId is filled from the SKU's purchaseToken and purchaseToken from the argument.
        // These differ when localData was supplied with its own token.
        SubscriptionTracker.logSubscriptionPage("purchase_api_start", origin, bookCoins.skuId, productId = bookCoins.purchaseToken, purchaseToken = purchaseToken, orderId = orderId, bookId = bookId, sectionId = sectionIndex, isCoin = 1, discountType = bookCoins.discountStatus, discountRate = bookCoins.bonusAmount?: 0)

        subscription = JLPurchaseRepository
            .purchaseRCoins(data).compose(LifecycleTransformers.ioMainTransformer())
            .subscribe({
                // Both 0 and 40117 are treated as success, so the "success" event and a true
                // callback follow for either code.
                if (it.errorCode == 0 || it.errorCode == 40117) {
                    SubscriptionTracker.logSubscriptionPage("purchase_api_end", origin, bookCoins.skuId, productId = bookCoins.purchaseToken, purchaseToken = purchaseToken, orderId = orderId, bookId = bookId, sectionId = sectionIndex, status = "success", isCoin = 1, discountType = bookCoins.discountStatus, discountRate = bookCoins.bonusAmount?: 0);

                    // Balance and the full response data are passed only on success. Both failure
                    // paths pass null for them.
                    callback?.invoke(true, bookCoins, purchaseToken, orderId, origin, it.data?.balance, it.data)
                } else {
                    SubscriptionTracker.logSubscriptionPage("purchase_api_end", origin, bookCoins.skuId, productId = bookCoins.purchaseToken, purchaseToken = purchaseToken, orderId = orderId, bookId = bookId, sectionId = sectionIndex, status = "failed", errorCode = it.errorCode.toString(), isCoin = 1, discountType = bookCoins.discountStatus, discountRate = bookCoins.bonusAmount?: 0);
                    callback?.invoke(false, bookCoins, purchaseToken, orderId, origin, null, null)
                }
                disposeSubscription(subscription)
            }, {
                // Stream errors are logged as failures with a code derived from the Throwable by
                // SubscriptionTracker.toErrorCode, while server rejections log the numeric
                // errorCode.
                SubscriptionTracker.logSubscriptionPage("purchase_api_end", origin, bookCoins.skuId, productId = bookCoins.purchaseToken, purchaseToken = purchaseToken, orderId = orderId, bookId = bookId, sectionId = sectionIndex, status = "failed", errorCode = SubscriptionTracker.toErrorCode(it).toString(), isCoin = 1, discountType = bookCoins.discountStatus, discountRate = bookCoins.bonusAmount?: 0);
                callback?.invoke(false, bookCoins, purchaseToken, orderId, origin, null, null)
                disposeSubscription(subscription)
            })
    }

     /**
      * Resolves the SKU the same way as subscribeBook, but has no early return for "subs" SKUs.
      * Its callback reports a remaining duration instead of a coin balance.
      */
     fun subscribeNoAdCard(
        bookId: Int,
        skuId: String,
        sectionIndex: Int,
        purchaseToken: String?,
        orderId: String?,
        origin: String?,
        localData: JLPurchaseSkuBookCoins?,
        usedCoupon: Boolean?,
        callback: ((success: Boolean, coins: JLPurchaseSkuBookCoins, purchaseToken: String?, orderId: String?, origin: String?, remain: Long?) -> Unit)?
        ) {
        // The order id and token are stamped only on a SKU found by lookup, never on localData. A
        // missing SKU ends the call silently.
        val bookCoins = localData ?: JLBillingDataHandler.getInstance().findSkuById(skuId)?.apply {
            this.orderId = orderId
            this.purchaseToken = purchaseToken
        }
        bookCoins ?: return

        var subscription : Disposable? = null
        // receiptInfo replaces a null orderId or purchaseToken with an empty string, while the
        // top-level orderId and transactionToken fields keep the null. extraCountCount is taken
        // from the SKU's extraCount2.
        val data = PurchaseNoAdCardRequest(
            skuId = skuId,
            orderId = orderId,
            transactionToken = purchaseToken,
            receiptInfo = JLOrderReceiptInfo(
                orderId ?: "",
                skuId,
                purchaseToken ?: ""
            ),
            usedCoupon = usedCoupon,
            extraCoinCount = bookCoins.extraCount2
            )
            SubscriptionTracker.logSubscriptionPage("purchase_api_start", origin, bookCoins.skuId, productId = bookCoins.purchaseToken, purchaseToken = purchaseToken, orderId = orderId, bookId = bookId, sectionId = sectionIndex, isCoin = 1, discountType = bookCoins.discountStatus, discountRate = bookCoins.bonusAmount?: 0);
        // productType 2 sends the request to purchaseSubs; every other value goes to
        // purchaseNoAdCard. The same request body serves both endpoints.
        subscription = (if (bookCoins.productType == 2) {
            JLPurchaseRepository.purchaseSubs(data)
        } else {
            JLPurchaseRepository.purchaseNoAdCard(data)
        })
        .compose(LifecycleTransformers.ioMainTransformer())
        .subscribe({
            if (it.errorCode == 0 || it.errorCode == 40117) {
                SubscriptionTracker.logSubscriptionPage("purchase_api_end", origin, bookCoins.skuId, productId = bookCoins.purchaseToken, purchaseToken = purchaseToken, orderId = orderId, bookId = bookId, sectionId = sectionIndex, status = "success", isCoin = 1, discountType = bookCoins.discountStatus, discountRate = bookCoins.bonusAmount?: 0);
                // The remaining value follows the same productType split. Type 2 reports
                // expireRemain, and any other type reports remainDuration. It may be null even on
                // success if the response has no data.
                callback?.invoke(true, bookCoins, purchaseToken, orderId, origin, if (bookCoins.productType == 2) {
                    it.data?.expireRemain
                } else {
                    it.data?.remainDuration
                })
            } else {
                SubscriptionTracker.logSubscriptionPage("purchase_api_end", origin, bookCoins.skuId, productId = bookCoins.purchaseToken, purchaseToken = purchaseToken, orderId = orderId, bookId = bookId, sectionId = sectionIndex, status = "failed", errorCode = it.errorCode.toString(), isCoin = 1, discountType = bookCoins.discountStatus, discountRate = bookCoins.bonusAmount?: 0);
               callback?.invoke(false, bookCoins, purchaseToken, orderId, origin, null);
            }
            disposeSubscription(subscription)
        },{
            // A transport or parsing error is logged as a failure and reported with a null
            // remaining value, the same as a rejected errorCode.
            SubscriptionTracker.logSubscriptionPage("purchase_api_end", origin, bookCoins.skuId, productId = bookCoins.purchaseToken, purchaseToken = purchaseToken, orderId = orderId, bookId = bookId, sectionId = sectionIndex, status = "failed", errorCode = SubscriptionTracker.toErrorCode(it).toString(), isCoin = 1, discountType = bookCoins.discountStatus, discountRate = bookCoins.bonusAmount?: 0);
            callback?.invoke(false, bookCoins, purchaseToken, orderId, origin, null);
            disposeSubscription(subscription)
        })
    }

    /**
     * Always posts to purchaseSubs regardless of productType and hands the caller the whole
     * JLPurchaseNoAdCardResponse rather than one duration field.
     */
    fun subscribeNoAdCardBasic(
        bookId: Int,
        skuId: String,
        sectionIndex: Int,
        purchaseToken: String?,
        orderId: String?,
        origin: String?,
        localData: JLPurchaseSkuBookCoins?,
        callback: ((success: Boolean, coins: JLPurchaseSkuBookCoins, purchaseToken: String?, orderId: String?, origin: String?, data: JLPurchaseNoAdCardResponse?) -> Unit)?
    ) {
        val bookCoins = localData ?: JLBillingDataHandler.getInstance().findSkuById(skuId)?.apply {
            this.orderId = orderId
            this.purchaseToken = purchaseToken
        }
        bookCoins ?: return

        var subscription : Disposable? = null
        // Unlike subscribeNoAdCard, this request sets neither usedCoupon nor extraCoinCount.
        val data = PurchaseNoAdCardRequest(
            skuId = skuId,
            orderId = orderId,
            transactionToken = purchaseToken,
            receiptInfo = JLOrderReceiptInfo(
                orderId ?: "",
                skuId,
                purchaseToken ?: ""
            )
        )
        SubscriptionTracker.logSubscriptionPage("purchase_api_start", origin, bookCoins.skuId, productId = bookCoins.purchaseToken, purchaseToken = purchaseToken, orderId = orderId, bookId = bookId, sectionId = sectionIndex, isCoin = 1, discountType = bookCoins.discountStatus, discountRate = bookCoins.bonusAmount?: 0);
        // As in the other purchase calls, 0 and 40117 below both count as success.
        subscription = JLPurchaseRepository.purchaseSubs(data)
            .compose(LifecycleTransformers.ioMainTransformer())
            .subscribe({
                if (it.errorCode == 0 || it.errorCode == 40117) {
                    SubscriptionTracker.logSubscriptionPage("purchase_api_end", origin, bookCoins.skuId, productId = bookCoins.purchaseToken, purchaseToken = purchaseToken, orderId = orderId, bookId = bookId, sectionId = sectionIndex, status = "success", isCoin = 1, discountType = bookCoins.discountStatus, discountRate = bookCoins.bonusAmount?: 0);
                    callback?.invoke(true, bookCoins, purchaseToken, orderId, origin, it.data)
                } else {
                    SubscriptionTracker.logSubscriptionPage("purchase_api_end", origin, bookCoins.skuId, productId = bookCoins.purchaseToken, purchaseToken = purchaseToken, orderId = orderId, bookId = bookId, sectionId = sectionIndex, status = "failed", errorCode = it.errorCode.toString(), isCoin = 1, discountType = bookCoins.discountStatus, discountRate = bookCoins.bonusAmount?: 0);
                    callback?.invoke(false, bookCoins, purchaseToken, orderId, origin, null);
                }
                disposeSubscription(subscription)
            },{
                SubscriptionTracker.logSubscriptionPage("purchase_api_end", origin, bookCoins.skuId, productId = bookCoins.purchaseToken, purchaseToken = purchaseToken, orderId = orderId, bookId = bookId, sectionId = sectionIndex, status = "failed", errorCode = SubscriptionTracker.toErrorCode(it).toString(), isCoin = 1, discountType = bookCoins.discountStatus, discountRate = bookCoins.bonusAmount?: 0);
                callback?.invoke(false, bookCoins, purchaseToken, orderId, origin, null);
                disposeSubscription(subscription)
            })
    }




    /**
     * 复原已购
     */
    fun restoreRCoinsOrder(orders: java.util.ArrayList<JLOrderBean>, callback: ((response: RestoreCoinsResponse?) -> Unit)?) {
        // Shares the restore request model with restoreOrderSubs and differs only in the
        // repository endpoint called.
        var subscription: Disposable? = null
        // The caller's list is passed into the request as-is, so an empty list is still sent to
        // the server.
        val request = RestoreCoinsRequest(orders = orders)
        subscription = JLPurchaseRepository.restoreCoins(request)
            .compose(LifecycleTransformers.ioMainTransformer())
            .subscribe({
               // A non-zero errorCode and a stream error both give the callback null. The error
               // path does not log anything.
               if(it.errorCode == 0) {
                   callback?.invoke(it.data)
               } else {
                   callback?.invoke(null)
               }
                disposeSubscription(subscription)
            }, {
                // The Throwable is dropped here, so the caller gets null with no detail about the
                // cause.
                callback?.invoke(null)
                disposeSubscription(subscription)
            })
    }

    /**
     * 复原已购订阅
     *
     * @param orders 待复原的订单
     */
    fun restoreOrderSubs(
        orders: ArrayList<JLOrderBean>,
        callback: ((response: RestoreCoinsResponse?) -> Unit)?
    ) {
        // Builds the same RestoreCoinsRequest as restoreRCoinsOrder but sends it to the
        // subscription restore endpoint.
        var subscription: Disposable? = null
        val request = RestoreCoinsRequest(orders = orders)
        subscription = JLPurchaseRepository.restoreSubs(request)
            .compose(LifecycleTransformers.ioMainTransformer())
            .subscribe({
                // Only errorCode 0 forwards the response data; every other code and any stream
                // error give null.
                if (it.errorCode == 0) callback?.invoke(it.data)
                else callback?.invoke(null)
                disposeSubscription(subscription)
            }, {
                callback?.invoke(null)
                disposeSubscription(subscription)
            })
    }

    /**
     * 上报订单已消费 Consume
     */
    fun reportOrderIdConsume(orderId: String) {
        // The single order id is wrapped in a one-element list, since the request model carries a
        // list of ids.
        val param = JLPurchaseConsumeRequest(mPurchaseOrderList = arrayListOf(orderId))
        Log.d("JL_Purchase", "start sync consume status to server, order: $orderId")
        var subscription: Disposable? = null
        // Fire-and-forget. The request is subscribed on Schedulers.io() without the shared
        // transformer, and the result is only logged because there is no callback.
        subscription = JLPurchaseRepository.syncConsumedOrderList(param)
            .subscribeOn(Schedulers.io()).subscribe({
                Log.d("JL_Purchase", "sync consume status to server success, order: $orderId")
                disposeSubscription(subscription)
            }, {
                Log.d("JL_Purchase", "sync consume status to server failed, order: $orderId, error: ${it.message ?: ""}")
                disposeSubscription(subscription)
            })
    }

    /** 查询后台当前未消耗订单 */
    fun queryUnConsumedOrder(callback: ((data: JLPurchaseOrderList?) -> Unit)?) {
        // Sends an empty JLPurchaseCoinRequest, so the query carries only the model's default
        // field values.
        val data = JLPurchaseCoinRequest()
        Log.d("JL_Purchase", "start query unconsumed order list")
        var subscription: Disposable? = null
        // Subscribed on Schedulers.io() with no observeOn step, so the callback runs on whichever
        // thread the repository stream emits from, not through the shared transformer.
        subscription = JLPurchaseRepository
            .queryUnConsumedOrderList(data)
            .subscribeOn(Schedulers.io())
            .subscribe({
                // When the response or its list is null, the logged count falls back to 0.
                Log.d("JL_Purchase", "query unconsumed order list success, count: ${it?.data?.mUnConsumedOrderList?.size ?: 0}")
                // The response's errorCode is not checked here. Any emitted response passes its
                // data through, and only a stream error gives null.
                callback?.invoke(it?.data)
                disposeSubscription(subscription)
            }, {
                Log.d("JL_Purchase", "query unconsumed order list failed, error: ${it.message ?: ""}")
                callback?.invoke(null)
                disposeSubscription(subscription)
            })
    }
}
