/*
 * Builds and reports "subscription_page" analytics events from call arguments plus state held in
 * this singleton. The setters store a fallback sku token, coupon status, a balance provider and
 * extra params, and every later event reads them. logSubscriptionPage resolves alias arguments and
 * gathers optional fields into a map of non-null values. logPage then merges extra params, those
 * fields and the core keys into one map, and sends it through EventReporter.reportPath. The
 * session id is created lazily on the first event and is shared until resetSessionId replaces it.
 */
package com.daltedex.jlpurchase.callback

import android.text.TextUtils
import com.daltedex.jlpurchase.billing.JLBillingDataHandler
import com.daltedex.jlpurchase.http.JLHttpException
import com.daltedex.library.analytics.EventReporter
import kotlin.random.Random
import retrofit2.HttpException

object SubscriptionTracker {
    /**
     * Fallback for sku_token, used when an event is logged with an empty or null token.
     */
    private var skuToken: String? = null
    private var sessionId: String? = null
    /**
     * first is sent as coupon_status and second as coupon_number, on every event while set.
     */
    private var couponStatus: Pair<Int, Int>? = null
    /**
     * When set, its getResultCode() is sent as balance on every event.
     */
    private var balanceProvider: ResultCodeProvider? = null
    /**
     * Copied into each event first, so any named or core key with the same name replaces the
     * entry.
     */
    private var extraParams: Map<String, Any>? = null

    // Current time in millis followed by a random four-digit number
    private fun generateSessionId(): String {
        // For example, 1234567890123 ms with 4821 drawn gives "12345678901234821"; the range is
        // inclusive, so the suffix always has four digits.
        return "${System.currentTimeMillis()}${(1000..9999).random(Random)}"
    }

    fun setSkuToken(token: String?) {
        skuToken = token
    }

    fun resetSessionId() {
        // Events logged after this call carry the new id until the next reset.
        sessionId = generateSessionId()
    }

    fun setCouponStatus(status: Pair<Int, Int>?) {
        couponStatus = status
    }

    fun setBalanceProvider(provider: ResultCodeProvider) {
        balanceProvider = provider
    }

    fun setExtraParams(map: Map<String, Any>) {
        extraParams = map
    }

    /** The tracker itself, as callers that hold it as an instance name it. */
    val instance: SubscriptionTracker
        get() = this

    /**
     * Logs one "subscription_page" event. The first three arguments are the action (page), the
     * source (scene) and the sku id; every other field is optional. The purchase screens name
     * some fields differently (pageName/scene for action/source, purchaseToken for the sku token,
     * status/errorCode for result/error, discountType for discountStatus); those names map onto the
     * same keys. Fields with no key of their own are sent under their snake_case name.
     */
    fun logSubscriptionPage(
        action: String? = null,
        source: String? = null,
        skuId: String? = null,
        skuType: String? = "inapp",
        skuToken: String? = null,
        orderToken: String? = null,
        orderId: String? = null,
        bookId: Int = -1,
        chapterId: Int = -1,
        result: String? = null,
        error: String? = null,
        loginStatus: Int = -1,
        gpStatus: Int = -1,
        itemOwned: Int = -1,
        discountStatus: String? = "none_discount",
        bgCheck: Int = -1,
        bonusAmount: Int? = -1,
        ecpmDowngrade: Int = -1,
        pageName: String? = null,
        scene: String? = null,
        purchaseToken: String? = null,
        status: String? = null,
        errorCode: String? = null,
        discountType: Any? = null,
        discoundStatus: Any? = null,
        discountRate: Any? = null,
        sourceId: Any? = null,
        sourceIndex: Any? = null,
        price: Any? = null,
        purchaseType: Any? = null,
        serviceInvalid: Any? = null,
        productId: Any? = null,
        sectionId: Any? = null,
        isCoin: Any? = null,
        iapOrderId: Any? = null,
        changeToken: Any? = null,
        itemOwnedCheck: Any? = null,
        offerToken: Any? = null,
        gpSkuPrice: Any? = null,
        event: Any? = null,
        eventName: Any? = null,
        type: Any? = null,
        discount: Any? = null,
        bonus: Any? = null,
        sku: Any? = null,
        channelId: Any? = null,
        position: Any? = null,
        dialogType: Any? = null,
        remainingTimeSeconds: Any? = null,
        activityDiscount: Any? = null,
        cid: Any? = null,
        couponStatus: Any? = null,
        extraDays: Any? = null,
        isTestGroup: Any? = null,
        bonusBookCoin: Any? = null,
        impId: Any? = null,
        quantity: Any? = null,
        fromType: Any? = null,
        payType: Any? = null,
        token: Any? = null
    ) {
        // Insertion order is kept and only non-null values are passed on; event falls back to
        // eventName, and type goes out as sku_type2 so it does not clash with the type key that
        // logPage sets.
        val named = linkedMapOf<String, Any?>(
            "source_id" to sourceId, "source_index" to sourceIndex, "price" to price,
            "purchase_type" to purchaseType, "service_invalid" to serviceInvalid, "product_id" to productId,
            "section_id" to sectionId, "is_coin" to isCoin, "iap_order_id" to iapOrderId,
            "change_token" to changeToken, "item_owned_check" to itemOwnedCheck, "offer_token" to offerToken,
            "gp_sku_price" to gpSkuPrice, "event" to (event ?: eventName), "sku_type2" to type,
            "discount" to discount, "bonus" to bonus, "sku" to sku, "channel_id" to channelId,
            "position" to position, "dialog_type" to dialogType, "remaining_time_seconds" to remainingTimeSeconds,
            "activity_discount" to activityDiscount, "cid" to cid, "coupon_status_v2" to couponStatus,
            "extra_days" to extraDays, "is_test_group" to isTestGroup, "bonus_book_coin" to bonusBookCoin,
            "imp_id" to impId, "quantity" to quantity, "from_type" to fromType, "pay_type" to payType,
            "token" to token, "discount_rate" to discountRate
        )
        // Each primary argument wins over its alias, so action=null with pageName="vip" sends
        // action "vip". discountType, then discoundStatus, is turned into a string before
        // discountStatus is used, so discountType=2 gives discount_status "2". A null bonusAmount
        // becomes -1, which logPage leaves out.
        logPage(
            action ?: pageName, source ?: scene, skuId, skuType, skuToken ?: purchaseToken, orderToken, orderId,
            bookId, chapterId, result ?: status, error ?: errorCode, loginStatus, gpStatus, itemOwned,
            (discountType ?: discoundStatus)?.toString() ?: discountStatus, bgCheck, bonusAmount ?: -1,
            ecpmDowngrade, named.filterValues { it != null }
        )
    }

    private fun logPage(
        action: String?,
        source: String?,
        skuId: String?,
        skuType: String?,
        skuToken: String?,
        orderToken: String?,
        orderId: String?,
        bookId: Int,
        chapterId: Int,
        result: String?,
        error: String?,
        loginStatus: Int,
        gpStatus: Int,
        itemOwned: Int,
        discountStatus: String?,
        bgCheck: Int,
        bonusAmount: Int,
        ecpmDowngrade: Int,
        named: Map<String, Any?>
    ) {
        val params = HashMap<String, Any>()
        // Writes happen in order: extra params, then named fields, then the core keys below. A
        // later write replaces an earlier one with the same key.
        extraParams?.let {
            params.putAll(it)
        }
        for ((k, v) in named) {
            if (v != null) params[k] = v
        }
        params["action"] = action ?: ""
        params["source"] = source ?: ""
        params["sku_id"] = skuId ?: ""
        params["sku_type"] = skuType ?: ""
        // An empty argument falls back to the stored token, and to "" if that is null too, so
        // sku_token is always present.
        if (!TextUtils.isEmpty(skuToken)) {
            params["sku_token"] = skuToken ?: ""
        } else {
            params["sku_token"] = this.skuToken ?: ""
        }
        if (!TextUtils.isEmpty(orderToken)) {
            params["order_token"] = orderToken ?: ""
        }
        if (!TextUtils.isEmpty(orderId)) {
            params["order_id"] = orderId ?: ""
        }
        // Creates the session id lazily when no reset happened earlier, so the first event also
        // starts a session.
        if (TextUtils.isEmpty(sessionId)) {
            sessionId = generateSessionId()
        }
        params["session_id"] = sessionId ?: ""
        // Ids count only when positive, so the -1 defaults and 0 are both left out.
        if (bookId > 0) {
            params["book_id"] = bookId
        }
        if (chapterId > 0) {
            params["chapter_id"] = chapterId
        }
        if (!TextUtils.isEmpty(result)) {
            params["result"] = result ?: ""
        }
        if (!TextUtils.isEmpty(error)) {
            params["error"] = error ?: ""
        }
        // Status flags are sent when zero or above, so 0 is a real value here and -1 means not
        // given.
        if (loginStatus >= 0) {
            params["login_status"] = loginStatus
        }
        if (gpStatus >= 0) {
            params["gp_status"] = gpStatus
        }
        if (itemOwned >= 0) {
            params["item_owned"] = itemOwned
        }
        if (bgCheck >= 0) {
            params["bg_check"] = bgCheck
        }
        // Unlike the status flags, bonus_amount and ecpm_downgrade need values above zero.
        if (bonusAmount > 0) {
            params["bonus_amount"] = bonusAmount
        }
        if (ecpmDowngrade > 0) {
            params["ecpm_downgrade"] = ecpmDowngrade
        }
        balanceProvider?.let {
            params["balance"] = it.getResultCode()
        }
        // Always present, and none_discount when null.
        params["discount_status"] = discountStatus ?: "none_discount"
        // type and type2 are read from JLBillingDataHandler on every event and replace any extra
        // param of the same name.
        params["type"] = JLBillingDataHandler.get().getFirstDiscountLevel()
        params["type2"] = JLBillingDataHandler.get().cardActiveFlag

        couponStatus?.let {
            params["coupon_status"] = it.first
            it.second?.let {
                params["coupon_number"] = it
            }
        }
        EventReporter.reportPath("subscription_page", params)
    }

    /**
     * Maps a failure to a number: the HTTP status for a Retrofit HttpException, error_code for a
     * JLHttpException (so -100 for NullParamException), and -1 for anything else.
     */
    fun toErrorCode(error: Throwable): Int {
        return when (error) {
            is HttpException -> error.code()
            is JLHttpException -> error.errorCode
            else -> -1
        }
    }
}
