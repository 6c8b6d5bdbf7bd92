/*
 * Runs one store purchase through the billing kit and logs each step with SubscriptionTracker.
 * launchPurchase saves the purchase context in fields (sku, token, discount, price, source),
 * registers purchaseUpdateListener and starts the flow. On success, each returned order goes to
 * the caller's PurchaseCallback and then to consumePurchase and acknowledgePurchase, whose lazily
 * built listeners report finished orders to the server through PurchaseRequester. When the flow
 * ends with code 7 and a token is set, owned purchases are queried and the first owned order is
 * treated as the result. The other public methods query recent history through
 * JLBillingDataHandler or pass server verification requests straight to PurchaseRequester.
 */
package com.daltedex.jlpurchase.billing

import android.app.Activity
import android.text.TextUtils
import android.util.Log
import com.android.billingclient.api.ProductDetails
import com.daltedex.jlpurchase.R
import com.daltedex.jlpurchase.callback.SubscriptionTracker
import com.daltedex.jlpurchase.http.PurchaseRequester
import com.daltedex.jlpurchase.model.JLOrderBean
import com.daltedex.jlpurchase.model.JLPurchaseNoAdCardResponse
import com.daltedex.jlpurchase.model.JLPurchaseOrder
import com.daltedex.jlpurchase.model.JLPurchaseOrderList
import com.daltedex.jlpurchase.model.JLPurchaseSkuBookCoins
import com.daltedex.jlpurchase.model.PurchaseUserBalance
import com.daltedex.jlpurchase.model.RestoreCoinsResponse
import com.google.gson.Gson
import com.pay.billing.BillingKitTools
import com.pay.billing.bean.BiPurchaseInfo
import com.pay.billing.manager.listener.GlobalQueryListener
import com.pay.billing.manager.listener.PurchaseFlowListener
import com.pay.billing.manager.listener.PurchaseUpdatedListener
import com.pay.billing.manager.listener.QueryListener
import com.dorvitec.business.wwkk

/**
 * scene is the page name sent with every tracking event, and setSourceInfo can replace it.
 * callback receives purchase outcomes and may be null. In that case most outcomes are only logged,
 * but the item-owned path instead verifies the order through subscribeBook.
 */
class JLPurchaseModel(private var scene: String?, private var callback: PurchaseCallback?) {

    /**
     * Outcome sink for launchPurchase. onPurchaseSuccess fires once per order the store returns,
     * or once with an empty order id and token when no orders come back. onPurchaseFailed wraps
     * the raw store code in BillingResponseCode.
     */
    interface PurchaseCallback {
        fun onServiceUnavailable()
        fun onPurchaseCancelled(skuId: String?)
        fun onPurchaseSuccess(skuId: String?, orderId: String?, purchaseToken: String?)
        fun onPurchaseFailed(skuId: String?, code: BillingResponseCode)
    }

    /**
     * The ensure* methods create these four listeners on first use, and every later request reuses
     * them. Each listener therefore reads the class fields when its result arrives, not when the
     * request was made.
     */
    private var acknowledgeListener: QueryListener? = null
    private var queryListener: GlobalQueryListener? = null
    private var itemOwnedListener: GlobalQueryListener? = null
    private var consumeListener: PurchaseFlowListener? = null

    /**
     * This is the token passed to launchPurchase. Every event logs it as purchaseToken, while the
     * per-order token from the store is logged as changeToken. A non-empty value also changes how
     * code 7 is handled in onBillingError.
     */
    private var purchaseToken: String? = null

    /**
     * Each consumePurchase call overwrites these two fields, and consumeListener logs and reports
     * whatever values are current when a result arrives.
     */
    private var orderId: String? = null
    private var bgCheck = false

    /**
     * These fields are separate from orderId/bgCheck, so consuming and acknowledging the same
     * order do not overwrite each other's tracking values.
     */
    private var ackOrderId: String? = null
    private var ackBgCheck = false

    /**
     * consumePurchase and acknowledgePurchase also overwrite skuId, so after settling an order it
     * holds that order's sku, not the launched one.
     */
    private var skuId: String? = null
    private var discountId: Int? = null
    /**
     * Stays "none_discount" until the first launchPurchase replaces it, possibly with null.
     */
    private var discountType: String? = "none_discount"
    /**
     * launchPurchase sets this to 0 when it receives a null price.
     */
    private var price: Int = 0
    private var purchaseType: Int = 0
    /**
     * launchPurchase sets this to true, and the first success or error callback clears it. Any
     * later callback for the same launch only writes a "re callback" log line, so the
     * PurchaseCallback hears at most one flow result per launch.
     */
    private var isPurchasing = false
    /**
     * Starts as true, so the first item-owned query failure before any item-owned success is
     * swallowed. A successful item-owned query also clears it. Nothing in this class sets it back
     * to true, so every later failure is reported.
     */
    private var skipNextError = true
    private val logTag = "JL_PURCHASE_TAG"

    /**
     * -1 means no source was given. setSourceInfo or launchPurchase replace these values, and
     * every tracking event logs them.
     */
    private var sourceId: Int = -1
    private var sourceIndex: Int = -1

    /**
     * The requester is created on the first server call and shared by all forwarding methods
     * below.
     */
    private val purchaseOrderModel by lazy { PurchaseRequester() }

    /**
     * Builds the listener that receives results for acknowledgePurchase. The token it receives is
     * logged as changeToken, next to the launched token.
     */
    private fun ensureAcknowledgeListener() {
        if (acknowledgeListener == null) {
            acknowledgeListener = object : QueryListener {
                override fun onAcknowledgeResult(code: Int, purchaseToken: String?) {
                    // Code 0 logs success and reports ackOrderId to the server. A null order id is
                    // sent as an empty string.
                    if (code == 0) {
                        // The qualified name picks the field holding the launched token, because
                        // the callback parameter of the same name shadows it.
                        SubscriptionTracker.logSubscriptionPage(
                            pageName = "gp_acknowledge_end",
                            scene = scene,
                            skuId = skuId,
                            purchaseToken = this@JLPurchaseModel.purchaseToken,
                            changeToken = purchaseToken,
                            iapOrderId = ackOrderId,
                            sourceId = sourceId,
                            sourceIndex = sourceIndex,
                            status = "success",
                            bgCheck = if (ackBgCheck) 1 else 0,
                            discountType = discountType,
                            price = price,
                            purchaseType = purchaseType
                        )
                        Log.d(
                            "NP_Purchase",
                            "acknowledge order success, order: $ackOrderId, bg check: $ackBgCheck"
                        )
                        purchaseOrderModel.reportOrderIdConsume(ackOrderId ?: "")
                    } else {
                        // errorCode falls back to "purchase_service_invalid" when the kit is
                        // neither connected nor ready. This separates a lost connection from a
                        // store error code.
                        SubscriptionTracker.logSubscriptionPage(
                            pageName = "gp_acknowledge_end",
                            scene = scene,
                            skuId = skuId,
                            purchaseToken = this@JLPurchaseModel.purchaseToken,
                            changeToken = purchaseToken,
                            iapOrderId = ackOrderId,
                            sourceId = sourceId,
                            sourceIndex = sourceIndex,
                            status = "failed",
                            errorCode = if (BillingKitTools.purchase().isConnected || BillingKitTools.purchase().isReady) code.toString() else "purchase_service_invalid",
                            bgCheck = if (ackBgCheck) 1 else 0,
                            discountType = discountType,
                            price = price,
                            purchaseType = purchaseType
                        )
                        // Code 8 is logged as a failed event but still reports the order to the
                        // server, just like code 0.
                        if (code == 8) {
                            purchaseOrderModel.reportOrderIdConsume(ackOrderId ?: "")
                            Log.d("NP_Purchase", "acknowledge order success for error code : $code, order: $ackOrderId, bg check: $ackBgCheck")
                        } else {
                            Log.d("NP_Purchase", "acknowledge order failed, order: $ackOrderId, error: $code, bg check: $ackBgCheck")
                        }
                    }
                }
            }
        }
    }

    /**
     * Used after a success that returned no orders. Every owned purchase returned by the query is
     * consumed and then acknowledged, using only the first entry of its sku list.
     */
    private fun ensureQueryListener() {
        if (queryListener == null) {
            queryListener = object : GlobalQueryListener {
                override fun onQueryResult(code: Int, orderDetail: MutableList<BiPurchaseInfo>?) {
                    if (code == 0) {
                        if (orderDetail != null && orderDetail.isNotEmpty()) {
                            Log.d(logTag, "found owned billing orders: ${orderDetail.size}")
                            for (order in orderDetail) {
                                Log.d(logTag, "billing order detail : ${order.originalJson}")
                                // Consume runs before acknowledge for each order.
                                // acknowledgePurchase returns early unless the sku's productType
                                // is "subs", so other products are only consumed.
                                consumePurchase(
                                    skuId = order.skus[0],
                                    purchaseToken = order.purchaseToken,
                                    orderId = order.orderId
                                )
                                acknowledgePurchase(
                                    skuId = order.skus[0],
                                    purchaseToken = order.purchaseToken,
                                    orderId = order.orderId
                                )
                            }
                        } else {
                            Log.d(logTag, "found no owned billing orders")
                        }
                    } else {
                        Log.d(logTag, "query billing orders error: $code")
                    }
                }
            }
        }
    }

    /**
     * Builds the listener that receives consume results. It mirrors the acknowledge listener but
     * reads orderId/bgCheck instead of the ack fields.
     */
    private fun ensureConsumeListener() {
        if (consumeListener == null) {
            consumeListener = object : PurchaseFlowListener {
                override fun onConsumeResult(code: Int, purchaseToken: String?) {
                    if (code == 0) {
                        SubscriptionTracker.logSubscriptionPage(
                            pageName = "gp_consume_end",
                            scene = scene,
                            skuId = skuId,
                            purchaseToken = this@JLPurchaseModel.purchaseToken,
                            changeToken = purchaseToken,
                            iapOrderId = orderId,
                            sourceId = sourceId,
                            sourceIndex = sourceIndex,
                            status = "success",
                            bgCheck = if (bgCheck) 1 else 0,
                            discountType = discountType,
                            price = price,
                            purchaseType = purchaseType
                        )
                        Log.d(
                            "NP_Purchase",
                            "consume order success, order: $orderId, bg check: $bgCheck"
                        )
                        // On success, the consumed order id is sent to the server. A null id
                        // becomes an empty string.
                        purchaseOrderModel.reportOrderIdConsume(orderId ?: "")
                    } else {
                        SubscriptionTracker.logSubscriptionPage(
                            pageName = "gp_consume_end",
                            scene = scene,
                            skuId = skuId,
                            purchaseToken = this@JLPurchaseModel.purchaseToken,
                            changeToken = purchaseToken,
                            iapOrderId = orderId,
                            sourceId = sourceId,
                            sourceIndex = sourceIndex,
                            status = "failed",
                            errorCode = if (BillingKitTools.purchase().isConnected || BillingKitTools.purchase().isReady) code.toString() else "purchase_service_invalid",
                            bgCheck = if (bgCheck) 1 else 0,
                            discountType = discountType,
                            price = price,
                            purchaseType = purchaseType
                        )
                        // As with acknowledge, code 8 still reports the order to the server even
                        // though the event is logged as failed.
                        if (code == 8) {
                            purchaseOrderModel.reportOrderIdConsume(orderId ?: "")
                            Log.d("NP_Purchase", "consume order success for error code : $code, order: $orderId, bg check: $bgCheck")
                        } else {
                            Log.d("NP_Purchase", "consume order failed, order: $orderId, error: $code, bg check: $bgCheck")
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the listener for queryItemOwnedPurchases, which runs when the flow ends with code 7
     * and a launch token is set. It turns an already owned purchase into a success result.
     */
    private fun ensureItemOwnedListener() {
        if (itemOwnedListener == null) {
            itemOwnedListener = object : GlobalQueryListener {
                override fun onQueryResult(code: Int, orderDetail: MutableList<BiPurchaseInfo>?) {
                    if (code == 0) {
                        // Any successful query clears skipNextError, so later item-owned failures
                        // reach the callback.
                        skipNextError = false
                        if (orderDetail != null && orderDetail.isNotEmpty()) {
                            Log.d(logTag, "found item owned billing orders: ${orderDetail.size}")
                            var index = 0
                            for (order in orderDetail) {
                                Log.d(logTag, "item owned billing order detail : ${order.originalJson}")
                                // Only the first order (index 0) counts as the purchase result: it
                                // is logged with itemOwnedCheck = 1 and handed to the caller.
                                // Every order, including the first, is consumed and acknowledged.
                                // With 3 owned orders, this gives one success result and three
                                // consume and three acknowledge calls.
                                if (index == 0) {
                                    SubscriptionTracker.logSubscriptionPage(
                                        pageName = "gp_purchase_end",
                                        scene = scene,
                                        skuId = order.skus[0],
                                        purchaseToken = purchaseToken,
                                        changeToken = order.purchaseToken,
                                        iapOrderId = order.orderId,
                                        sourceId = sourceId,
                                        sourceIndex = sourceIndex,
                                        status = "success",
                                        itemOwnedCheck = 1,
                                        discountType = discountType,
                                        price = price,
                                        purchaseType = purchaseType
                                    )
                                    // onPurchaseSuccess returns Unit, so the right side of the
                                    // elvis runs only when callback is null. It then verifies the
                                    // order itself through subscribeBook with flag 0, count 0 and
                                    // source "rcoins_popup".
                                    callback?.onPurchaseSuccess(
                                        skuId = order.skus[0],
                                        orderId = order.orderId,
                                        purchaseToken = order.purchaseToken
                                    ) ?: purchaseOrderModel.subscribeBook(
                                        0,
                                        order.skus[0],
                                        0,
                                        order.purchaseToken,
                                        order.orderId,
                                        "rcoins_popup"
                                    )
                                    consumePurchase(
                                        skuId = order.skus[0],
                                        purchaseToken = order.purchaseToken,
                                        orderId = order.orderId
                                    )
                                    acknowledgePurchase(
                                        skuId = order.skus[0],
                                        purchaseToken = order.purchaseToken,
                                        orderId = order.orderId
                                    )
                                } else {
                                    consumePurchase(
                                        skuId = order.skus[0],
                                        purchaseToken = order.purchaseToken,
                                        orderId = order.orderId
                                    )
                                    acknowledgePurchase(
                                        skuId = order.skus[0],
                                        purchaseToken = order.purchaseToken,
                                        orderId = order.orderId
                                    )
                                }
                                index++
                            }
                        } else {
                            Log.d(logTag, "found no item owned billing orders")
                        }
                    } else {
                        Log.d(logTag, "query item owned billing orders error: $code")
                        // A failed query goes through onItemOwnedCheckFailed, which may swallow it
                        // depending on skipNextError.
                        onItemOwnedCheckFailed(code)
                    }
                }
            }
        }
    }

    /**
     * One instance per model. launchPurchase registers it with the kit, and it receives both the
     * error and success ends of the flow.
     */
    private val purchaseUpdateListener = object : PurchaseUpdatedListener {
        override fun onBillingError(error: Int, skuId: String?, isFinished: Boolean) {
            // Checking and clearing the flag first means repeated callbacks for the same launch
            // skip the branches below.
            if (isPurchasing) {
                isPurchasing = false
                when (error) {
                    // Code 1 is reported as a cancellation: the caller gets onPurchaseCancelled
                    // and the event has status "cancel".
                    1 -> {
                        callback?.onPurchaseCancelled(skuId)
                        SubscriptionTracker.logSubscriptionPage(
                            pageName = "gp_purchase_end",
                            scene = scene,
                            skuId = skuId,
                            purchaseToken = purchaseToken,
                            sourceId = sourceId,
                            sourceIndex = sourceIndex,
                            status = "cancel",
                            errorCode = if (BillingKitTools.purchase().isConnected || BillingKitTools.purchase().isReady) error.toString() else "purchase_service_invalid",
                            discountType = discountType,
                            price = price,
                            purchaseType = purchaseType
                        )
                        Log.d(logTag, "billing cancelled callback, sku token: $purchaseToken, error: $error")
                    }
                    // For code 7 with a launch token set, no failure is reported here. Instead,
                    // owned purchases are queried and itemOwnedListener decides the outcome. With
                    // an empty token, code 7 is reported like any other error.
                    7 -> {
                        if (!TextUtils.isEmpty(purchaseToken)) {
                            // isPurchasing is already false at this point, so the result arrives
                            // only through itemOwnedListener. If the service is unavailable,
                            // queryItemOwnedPurchases returns and the caller gets no result for
                            // this launch.
                            queryItemOwnedPurchases()
                        } else {
                            callback?.onPurchaseFailed(skuId, BillingResponseCode(error))
                            SubscriptionTracker.logSubscriptionPage(
                                pageName = "gp_purchase_end",
                                scene = scene,
                                skuId = skuId,
                                purchaseToken = purchaseToken,
                                sourceId = sourceId,
                                sourceIndex = sourceIndex,
                                status = "failed",
                                errorCode = if (BillingKitTools.purchase().isConnected || BillingKitTools.purchase().isReady) error.toString() else "purchase_service_invalid",
                                discountType = discountType,
                                price = price,
                                purchaseType = purchaseType
                            )
                            Log.d(logTag, "billing failed callback, sku id: $skuId, error: $error, msg: ${BillingResponseCode(error).name}")
                        }
                    }
                    else -> {
                        // Every other code goes to onPurchaseFailed with the raw code wrapped in
                        // BillingResponseCode, and is logged with status "failed".
                        callback?.onPurchaseFailed(skuId, BillingResponseCode(error))
                        SubscriptionTracker.logSubscriptionPage(
                            pageName = "gp_purchase_end",
                            scene = scene,
                            skuId = skuId,
                            purchaseToken = purchaseToken,
                            sourceId = sourceId,
                            sourceIndex = sourceIndex,
                            status = "failed",
                            errorCode = if (BillingKitTools.purchase().isConnected || BillingKitTools.purchase().isReady) error.toString() else "purchase_service_invalid",
                            discountType = discountType,
                            price = price,
                            purchaseType = purchaseType
                        )
                        Log.d(logTag, "billing failed callback, sku id: $skuId, error: $error, msg: ${BillingResponseCode(error).name}")
                    }
                }
            } else {
                // After the first result, later callbacks only write a log line and never reach
                // the PurchaseCallback.
                if (error == 1) {
                    Log.d(logTag, "billing cancelled re callback, sku token: $purchaseToken")
                } else {
                    Log.d(logTag, "billing failed re callback, sku token: $purchaseToken")
                }
            }
        }

        // On the first success after a launch, each returned order is reported and settled. A
        // success without orders falls back to a purchase query.
        override fun onBillingSuccess(skuId: String?, orderDetail: MutableList<BiPurchaseInfo>?) {
            if (isPurchasing) {
                isPurchasing = false
                if (orderDetail != null && orderDetail.isNotEmpty()) {
                    Log.d(logTag, "billing success, sku token: $purchaseToken, orders detail : ${Gson().toJson(orderDetail)}")
                    // Each order is logged, passed to onPurchaseSuccess, then consumed and
                    // acknowledged. With several orders, the caller gets several success callbacks
                    // for one launch.
                    for (order in orderDetail) {
                        SubscriptionTracker.logSubscriptionPage(
                            pageName = "gp_purchase_end",
                            scene = scene,
                            skuId = skuId,
                            purchaseToken = purchaseToken,
                            changeToken = order.purchaseToken,
                            iapOrderId = order.orderId,
                            sourceId = sourceId,
                            sourceIndex = sourceIndex,
                            status = "success",
                            discountType = discountType,
                            price = price,
                            purchaseType = purchaseType
                        )
                        callback?.onPurchaseSuccess(
                            skuId = skuId,
                            orderId = order.orderId,
                            purchaseToken = order.purchaseToken
                        )
                        // A null skuId becomes an empty string, because consume and acknowledge
                        // take a non-null sku.
                        consumePurchase(skuId = skuId ?: "", purchaseToken = order.purchaseToken, orderId = order.orderId)
                        acknowledgePurchase(skuId = skuId ?: "", purchaseToken = order.purchaseToken, orderId = order.orderId)
                    }
                } else {
                    Log.d(logTag, "billing success, sku token: $purchaseToken, return no order list")
                    // No order list came back: the caller gets a success with empty order id and
                    // token, and queryPurchases then finds and settles the owned orders.
                    callback?.onPurchaseSuccess(
                        skuId = skuId,
                        orderId = "",
                        purchaseToken = ""
                    )
                    SubscriptionTracker.logSubscriptionPage(
                        pageName = "gp_purchase_end",
                        scene = scene,
                        skuId = skuId,
                        purchaseToken = purchaseToken,
                        sourceId = sourceId,
                        sourceIndex = sourceIndex,
                        status = "success",
                        discountType = discountType,
                        price = price,
                        purchaseType = purchaseType
                    )
                    queryPurchases()
                }
                // Both branches end here. These two calls ask JLBillingDataHandler to query in-app
                // and subscription sku details.
                stopBillingListening()
                refreshBillingState()
            } else {
                if (orderDetail != null && orderDetail.isNotEmpty()) {
                    Log.d(logTag, "billing success re callback, sku token: $purchaseToken, orders detail : ${Gson().toJson(orderDetail)}")
                }
            }
        }

    }

    /**
     * Returns true when the kit is either not connected or not ready. Both flags must be set for
     * the service to count as available.
     */
    fun isServiceUnavailable() : Boolean {
        return !BillingKitTools.purchase().isConnected || !BillingKitTools.purchase().isReady
    }

    /**
     * Only asks JLBillingDataHandler to query in-app sku details.
     */
    fun stopBillingListening() {
        JLBillingDataHandler.instance.queryInAppSkuDetails()
    }

    /**
     * Only asks JLBillingDataHandler to query subscription sku details.
     */
    fun refreshBillingState() {
        JLBillingDataHandler.instance.querySubsSkuDetails()
    }

    /**
     * Registers queryListener with JLBillingDataHandler, and the owned purchases arrive in its
     * onQueryResult. Unlike queryItemOwnedPurchases, this does not check whether the service is
     * available.
     */
    private fun queryPurchases() {
        ensureQueryListener()
        Log.d(logTag, "start query purchases order list")
        JLBillingDataHandler.instance.addPurchaseListener(queryListener)
    }

    /**
     * Returns without any callback when the service is unavailable. Otherwise the result goes to
     * itemOwnedListener.
     */
    fun queryItemOwnedPurchases() {
        if (isServiceUnavailable()) {
            return
        }
        ensureItemOwnedListener()
        Log.d(logTag, "start item owned query purchases order list")
        JLBillingDataHandler.instance.addPurchaseListener(itemOwnedListener)
    }

    /**
     * Replaces the scene given to the constructor, so every later event logs the new source.
     */
    fun setSourceInfo(source: String, sourceId: Int, sourceIndex: Int) {
        this.scene = source
        this.sourceId = sourceId
        this.sourceIndex = sourceIndex
    }

    /**
     * An empty token returns before anything is logged or stored. Otherwise orderId and bgCheck
     * are stored for consumeListener before the consume request goes to the kit.
     */
    fun consumePurchase(skuId: String, purchaseToken: String, orderId: String?, isByBg: Boolean = false) {
        if (TextUtils.isEmpty(purchaseToken)) {
            return
        }
        this.orderId = orderId
        this.bgCheck = isByBg
        ensureConsumeListener()
        SubscriptionTracker.logSubscriptionPage(
            pageName = "gp_consume_start",
            scene = scene,
            skuId = skuId,
            purchaseToken = purchaseToken,
            iapOrderId = orderId,
            sourceId = sourceId,
            sourceIndex = sourceIndex,
            bgCheck = if (isByBg) 1 else 0,
            discountType = discountType,
            price = price,
            purchaseType = purchaseType
        )
        // This is set after the start event, which logs the sku argument directly. Later events
        // read this field.
        this.skuId = skuId
        Log.d(logTag, "start consume order with gp: $purchaseToken, bg check: $isByBg")
        // The result comes back through consumeListener.onConsumeResult.
        BillingKitTools.purchase().consume(purchaseToken, consumeListener)
    }

    /**
     * Acknowledges only products whose cached details say "subs". An empty token or any other
     * product type returns without storing or logging anything.
     */
    fun acknowledgePurchase(skuId: String, purchaseToken: String, orderId: String?, isByBg: Boolean = false) {
        if (TextUtils.isEmpty(purchaseToken)) {
            return
        }
        // Depends on JLBillingDataHandler having cached details for skuId. Missing details give a
        // null productType, which fails the check below.
        val skuDetails = JLBillingDataHandler.instance.getSkuDetails(skuId)
        // only subscriptions are acknowledged
        if (!TextUtils.equals(skuDetails?.productType, "subs")) {
            return
        }
        ackOrderId = orderId
        ackBgCheck = isByBg
        ensureAcknowledgeListener()
        SubscriptionTracker.logSubscriptionPage(
            pageName = "gp_acknowledge_start",
            scene = scene,
            skuId = skuId,
            purchaseToken = purchaseToken,
            iapOrderId = orderId,
            sourceId = sourceId,
            sourceIndex = sourceIndex,
            bgCheck = if (isByBg) 1 else 0,
            discountType = discountType,
            price = price,
            purchaseType = purchaseType
        )
        this.skuId = skuId
        Log.d(logTag, "start acknowledge order with gp: $purchaseToken, bg check: $isByBg")
        // Passes the token and acknowledgeListener to the kit's queryPurchases. The outcome comes
        // back through onAcknowledgeResult.
        BillingKitTools.purchase().queryPurchases(purchaseToken, acknowledgeListener)
    }

    /**
     * Called by itemOwnedListener when its query returns a non-zero code. The log line always
     * runs, but the caller and tracker hear about it only when skipNextError is already false.
     */
    private fun onItemOwnedCheckFailed(code: Int) {
        Log.d(logTag, "responseForItemOwnedCheckFailed callback, sku id: $skuId, error: $code, msg: ${BillingResponseCode(code).name}")
        if (skipNextError) {
            skipNextError = false
        } else {
            callback?.onPurchaseFailed(skuId, BillingResponseCode(code))
            SubscriptionTracker.logSubscriptionPage(
                pageName = "gp_purchase_end",
                scene = scene,
                skuId = skuId,
                purchaseToken = purchaseToken,
                sourceId = sourceId,
                sourceIndex = sourceIndex,
                status = "failed",
                errorCode = if (BillingKitTools.purchase().isConnected || BillingKitTools.purchase().isReady) code.toString() else "purchase_service_invalid",
                itemOwnedCheck = 0,
                discountType = discountType,
                price = price,
                purchaseType = purchaseType
            )
        }
    }

    /**
     * Registers a new one-off listener on each call. It passes the query code through unchanged,
     * with orders purchased within the last 432,000,000 ms (5 × 24 × 60 × 60 × 1000). A purchase 4
     * days old (345,600,000 ms) is kept, and one 6 days old (518,400,000 ms) is dropped.
     */
    fun queryHistoryPurchases(onResult: ((resultCode: Int, orders: ArrayList<JLPurchaseOrder>) -> Unit)?) {
        if (isServiceUnavailable()) {
            // service unavailable
            onResult?.invoke(6, arrayListOf())
        }
        JLBillingDataHandler.instance.addPurchaseListener(object : GlobalQueryListener {
            override fun onQueryResult(code: Int, orderDetail: MutableList<BiPurchaseInfo>?) {
                Log.d(logTag, "queryHistoryPurchasesAsync finish: $code")
                val list = arrayListOf<JLPurchaseOrder>()
                // now is read once per result, so every order is compared against the same
                // instant. A null orderDetail gives an empty list.
                val now = System.currentTimeMillis()
                orderDetail?.forEach { info ->
                    // 时间在5天内
                    if (now - info.purchaseTime <= 5L * 24 * 60 * 60 * 1000) {
                        Log.d(logTag, "queryHistoryPurchasesAsync record: ${info.skus[0]}, order_id: ${info.orderId}, json: ${info.originalJson}, time: ${info.purchaseTime}")
                        list.add(JLPurchaseOrder(
                            info.skus[0],
                            info.orderId,
                            info.purchaseToken
                        ))
                    }
                }
                onResult?.invoke(code, list)
            }
        })
    }

    /**
     * Builds the same five-day JLPurchaseOrder list as queryHistoryPurchases inside its listener.
     * When the service is unavailable, code 6 and an empty list are sent first.
     */
    fun queryHistorySubs(onResult: ((resultCode: Int, orders: ArrayList<JLPurchaseOrder>) -> Unit)?) {
        if (isServiceUnavailable()) {
            // service unavailable
            onResult?.invoke(6, arrayListOf())
        }
        JLBillingDataHandler.instance.removePurchaseListener(object : GlobalQueryListener {
            override fun onQueryResult(code: Int, orderDetail: MutableList<BiPurchaseInfo>?) {
                Log.d(logTag, "queryHistorySubsPurchasesAsync finish: $code")
                val list = arrayListOf<JLPurchaseOrder>()
                val now = System.currentTimeMillis()
                orderDetail?.forEach { info ->
                    // 时间在5天内
                    if (now - info.purchaseTime <= 5L * 24 * 60 * 60 * 1000) {
                        Log.d(logTag, "queryHistorySubsPurchasesAsync record: ${info.skus[0]}, order_id: ${info.orderId}, json: ${info.originalJson}, time: ${info.purchaseTime}")
                        list.add(JLPurchaseOrder(
                            info.skus[0],
                            info.orderId,
                            info.purchaseToken
                        ))
                    }
                }
                onResult?.invoke(code, list)
            }
        })
    }

    /**
     * Forwards straight to PurchaseRequester.restoreRCoinsOrder, which delivers the server
     * response, possibly null, to onResponse.
     */
    fun requestOrderRewardsAsync(orders: ArrayList<JLOrderBean>, onResponse: ((result: RestoreCoinsResponse?) -> Unit)?) {
        purchaseOrderModel.restoreRCoinsOrder(orders, onResponse)
    }

    /**
     * Forwards straight to PurchaseRequester.restoreOrderSubs with the same response handling.
     */
    fun requestOrderRewards(orders: ArrayList<JLOrderBean>, onResponse: ((result: RestoreCoinsResponse?) -> Unit)?) {
        purchaseOrderModel.restoreOrderSubs(orders, onResponse)
    }

    /**
     * A null server result is dropped, so requestCallBack is invoked only when a list comes back.
     */
    fun queryUnConsumedOrderList(requestCallBack:((result: JLPurchaseOrderList) -> Unit)?) {
         purchaseOrderModel.queryUnConsumedOrder { it?.let { list -> requestCallBack?.invoke(list) } }
    }

    /**
     * Forwards to subscribeBook with the callback passed by name. Of the trailing options, only
     * source and skuChannel are sent.
     */
    fun requestSkuBookCoins(
        flag: Int,
        skuId: String,
        cardCount: Int,
        token: String?,
        orderId: String?,
        source: String? = null,
        skuChannel: JLPurchaseSkuBookCoins? = null,
        discountId: Int? = null,
        bgCheck: Boolean = false,
        extra: String? = null,
        callback: ((result: Boolean, skuChannel: JLPurchaseSkuBookCoins, purchaseToken: String?, orderId: String?, source: String?, balance: Int?, fetchUserBalance: PurchaseUserBalance?) -> Unit)? = null
    ) {
        purchaseOrderModel.subscribeBook(flag, skuId, cardCount, token, orderId, source, skuChannel, callback = callback)
    }

    /** Has the server verify a store purchase of coins and grant them; success only when the server accepts the order. */
    fun verifyInAppPurchase(
        bookId: Int,
        skuId: String,
        chapterId: Int,
        purchaseToken: String?,
        orderId: String?,
        source: String?,
        sku: JLPurchaseSkuBookCoins?,
        couponId: Int?,
        callback: ((result: Boolean, skuChannel: JLPurchaseSkuBookCoins, purchaseToken: String?, orderId: String?, source: String?, balance: Int?, response: PurchaseUserBalance?) -> Unit)?
    ) {
        // usedCoupon is true whenever couponId is non-null. The coupon id itself is not sent to
        // subscribeBook.
        purchaseOrderModel.subscribeBook(bookId, skuId, chapterId, purchaseToken, orderId, source, sku, usedCoupon = couponId != null, callback = callback)
    }

    /** Has the server verify a store subscription (no-ad card); success only when the server accepts the order. */
    fun verifySubsPurchase(
        bookId: Int,
        skuId: String,
        chapterId: Int,
        purchaseToken: String?,
        orderId: String?,
        source: String?,
        sku: JLPurchaseSkuBookCoins?,
        callback: ((result: Boolean, skuChannel: JLPurchaseSkuBookCoins, purchaseToken: String?, orderId: String?, source: String?, expireIn: Long?) -> Unit)?
    ) {
        // The server result reaches the callback as an expiry value, not a balance.
        purchaseOrderModel.subscribeNoAdCard(bookId, skuId, chapterId, purchaseToken, orderId, source, sku, null, callback)
    }

    /**
     * Sends the same request as verifySubsPurchase through subscribeNoAdCard, with null in the
     * same position.
     */
    fun requestSkuBookCoinsByBoolean(
        flag: Int,
        skuId: String,
        cardCount: Int,
        token: String?,
        orderId: String?,
        source: String? = null,
        skuChannel: JLPurchaseSkuBookCoins? = null,
        bgCheck: Boolean? = false,
        callback: ((result: Boolean, skuChannel: JLPurchaseSkuBookCoins, purchaseToken: String?, orderId: String?, source: String?, cardCount: Long?) -> Unit)? = null
    ) {
       purchaseOrderModel.subscribeNoAdCard(flag, skuId, cardCount, token, orderId, source, skuChannel, null, callback)
    }

    /**
     * Uses subscribeNoAdCardBasic, whose callback receives the full JLPurchaseNoAdCardResponse
     * instead of a single value.
     */
    fun requestSkuBookCoinsNoAd(
        flag:Int,
        skuId: String,
        cardCount: Int,
        token: String?,
        orderId: String?,
        source: String?,
        skuChannel: JLPurchaseSkuBookCoins?,
        callback: ((result: Boolean, skuChannel: JLPurchaseSkuBookCoins, purchaseToken: String?, orderId: String?, source: String?, response: JLPurchaseNoAdCardResponse?) -> Unit)?
    ){
        purchaseOrderModel.subscribeNoAdCardBasic(flag, skuId, cardCount, token, orderId, source, skuChannel, callback)
    }

    /**
     * Starts a store purchase. billingOrigin defaults to a string resource read through
     * wwkk.app().
     */
    fun launchPurchase(
        activity: Activity?,
        sku: ProductDetails,
        skuType: String,
        purchaseToken: String?,
        discountId: Int?,
        sourceId: Int = -1,
        sourceIndex: Int = -1,
        billingOrigin: String = wwkk.app().getString(R.string.app_google_billing_premium),
        discountType: String?,
        price: Int?,
        purchaseType: Int
    ) {
        // An unavailable service is logged and reported through onServiceUnavailable, but the
        // method does not return. The purchase is still attempted below.
        val isServiceUnavailable = isServiceUnavailable()
        if (isServiceUnavailable) {
            // Runs before the fields are updated, so discountType, price and purchaseType here
            // come from the previous launch, or from the defaults.
            SubscriptionTracker.logSubscriptionPage(
                pageName = "gp_purchase_click_service_error",
                scene = scene,
                skuId = sku.productId,
                purchaseToken = purchaseToken,
                sourceId = sourceId,
                sourceIndex = sourceIndex,
                serviceInvalid = 0,
                discountType = this.discountType,
                price = this.price,
                purchaseType = this.purchaseType
            )
            callback?.onServiceUnavailable()
        }
        // An empty product id stores nothing, starts no flow and skips the callback. Only the
        // sku-empty event is logged.
        if (!TextUtils.isEmpty(sku.productId)) {
            this.sourceId = sourceId
            this.sourceIndex = sourceIndex
            this.skuId = sku.productId
            this.discountId = discountId
            this.discountType = discountType
            this.purchaseToken = purchaseToken
            // The flag is set before the flow starts, so purchaseUpdateListener accepts the first
            // result of this launch.
            this.isPurchasing = true
            this.price = price ?: 0
            this.purchaseType = purchaseType
            // The tracker gets the new token and a reset session before the start event is logged.
            SubscriptionTracker.setSkuToken(purchaseToken)
            SubscriptionTracker.resetSessionId()
            SubscriptionTracker.logSubscriptionPage(
                pageName = "gp_purchase_start",
                scene = scene,
                skuId = sku.productId,
                purchaseToken = purchaseToken,
                sourceId = sourceId,
                sourceIndex = sourceIndex,
                serviceInvalid = if (isServiceUnavailable) 1 else 0,
                discountType = discountType,
                price = this.price,
                purchaseType = purchaseType
            )
            // The same listener object is removed and added again on every launch, before the flow
            // starts.
            BillingKitTools.purchase().removeFlowCallback(purchaseUpdateListener)
            BillingKitTools.purchase().addFlowCallback(purchaseUpdateListener)
            // The outcome arrives through purchaseUpdateListener's onBillingSuccess or
            // onBillingError.
            BillingKitTools.purchase().launchBillingFlow(activity, sku, skuType, billingOrigin)
        } else {
            SubscriptionTracker.logSubscriptionPage(
                pageName = "gp_purchase_click_sku_empty",
                scene = scene,
                skuId = sku.productId,
                purchaseToken = purchaseToken,
                sourceId = sourceId,
                sourceIndex = sourceIndex,
                serviceInvalid = if (isServiceUnavailable) 1 else 0,
                discountType = this.discountType,
                price = this.price,
                purchaseType = this.purchaseType
            )
        }
    }
}
