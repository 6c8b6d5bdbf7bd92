/*
 * Keeps one shared, lazily created cache of Play product details and the app's server-supplied SKU
 * lists, and stores offer timers and stage strings in PreferenceStore. init sets up BillingKit,
 * and updateOnlineSkuIds records the product IDs to query. Every details response passes through
 * putProductDetails into the productDetails map, where getSkuDetails and the price formatters read
 * it. Each list setter runs calculateGPSkuPrice on its entries before storing them, and
 * findSkuById searches all the lists in a fixed order. The setters, reset and the details cache
 * share one lock, and most getters return toList copies without taking it.
 */
package com.daltedex.jlpurchase.billing

import com.daltedex.library.ezalter.EzUtil
import android.content.Context
import android.text.TextUtils
import android.text.format.DateUtils
import android.util.Log
import com.android.billingclient.api.ProductDetails
import com.daltedex.jlpurchase.R
import com.daltedex.jlpurchase.model.JLHighSkuBookCoins
import com.daltedex.jlpurchase.model.JLOnceOfferProductInfo
import com.daltedex.jlpurchase.model.JLPurchaseCouponInfo
import com.daltedex.jlpurchase.model.JLPurchaseSkuBookCoins
import com.daltedex.jlpurchase.model.JLRaisePriceInfo
import com.daltedex.library.utils.ActiveDayTracker
import com.daltedex.library.utils.DateUtils2
import com.daltedex.library.utils.PreferenceStore
import com.pay.billing.BillingKit
import com.pay.billing.bean.BiPurchaseInfo
import com.pay.billing.manager.listener.GlobalQueryListener
import com.pay.billing.manager.listener.SkuDetailsListener
import com.dorvitec.business.wwkk
import java.math.BigDecimal

class JLBillingDataHandler
{
    companion object
    {
        // Created on first access. The JvmName keeps this property's generated getter from
        // clashing with the explicit getInstance() below.
        @get:JvmName("instanceValue")
        val instance: JLBillingDataHandler by lazy { JLBillingDataHandler() }

        // the names the callers read the same instance by
        fun getInstance(): JLBillingDataHandler = instance
        fun get(): JLBillingDataHandler = instance
    }

    //已查询缓存的内购SKUID列表
    private var inAppSkuIds: List<String>? = null

    //已查询缓存的订阅SKUID列表
    private var subsSkuIds: List<String>? = null

    //市场上获取到的SKU详情
    private val productDetails = mutableMapOf<String, ProductDetails>()
    // Checks only details already cached, under the lock. An empty map gives false. A map holding
    // only "inapp" entries gives false for "subs".
    fun hasSkuOfType(skuType: String = "inapp"): Boolean
    {
        synchronized(lock) {
            var hasSku = false

            productDetails.forEach { (skuId, sku) ->
                if (TextUtils.equals(sku.productType, skuType)) {
                    hasSku = true
                    return@forEach
                }
            }

            return hasSku
        }
    }

    // Replaced by setCoinsAndCoupons. Its entry with type "103" supplies subsDiscountOff.
    private var subsCoins: MutableList<JLPurchaseSkuBookCoins> = mutableListOf()

    private val inAppCoins: MutableList<JLPurchaseSkuBookCoins> = mutableListOf()

    private var singleSku: JLPurchaseSkuBookCoins? = null
    // The state passed with the last setCoinsAndCoupons call. reset returns it to 0.
    private var stateCode: Int = 0
    private var subSku: JLPurchaseSkuBookCoins? = null
    // Only one of the two conditions in isCardActive. The activity timer must also still be
    // running.
    private var cardActive: Boolean = false
    // findSkuById matches its products by highSku ID, and raisePriceRemainDuration reads its
    // remainDur.
    private var raisePriceInfo: JLRaisePriceInfo? = null
    private var onceOfferInfo: JLOnceOfferProductInfo? = null

    //促销信息列表
    private var coupons: MutableList<JLPurchaseCouponInfo> = mutableListOf()

    //订阅优惠列表
    private var subsOfferCoins: MutableList<JLPurchaseSkuBookCoins> = mutableListOf()

    //offer列表
    private var offerCoins: MutableList<JLPurchaseSkuBookCoins> = mutableListOf()

    //原始Coins
    private var rawCoins: MutableList<JLPurchaseSkuBookCoins> = mutableListOf()

    //高价SKU
    private val highSkus = mutableListOf<JLPurchaseSkuBookCoins>()

    //额外SKU
    private val extraCoins = mutableListOf<JLPurchaseSkuBookCoins>()

    // An absolute time in ms. 0 when unset, which makes getFirstDiscountRemainSeconds return 0.
    private fun getFirstDiscountExpireTime() = PreferenceStore.instance.getLong("FIRST_DISCOUNT_EXPIRE_TIME", 0L)

    private fun setFirstDiscountExpireTime(value: Long) = PreferenceStore.instance
            .putLong("FIRST_DISCOUNT_EXPIRE_TIME", value)

    // Written by setNoAdCardsActExpireIn. Read by getNoAdCardsActRemainSeconds, which isCardActive
    // depends on.
    private fun getNoAdCardsActExpireTime() = PreferenceStore.instance.getLong("NO_AD_CARDS_ACT_EXPIRE_TIME", 0L)

    private fun setNoAdCardsActExpireTime(value: Long) = PreferenceStore.instance
            .putLong("NO_AD_CARDS_ACT_EXPIRE_TIME", value)

    // Written by setNoAdCardsExpireIn. Read by getNoAdCardsRemainSeconds and hasNoAdCardsRemain.
    private fun getNoAdCardsExpireTime() = PreferenceStore.instance
            .getLong("NO_AD_CARDS_EXPIRE_TIME", 0L)
    // The one monitor used by every synchronized block in this class.
    private val lock = Object()
    private fun setNoAdCardsExpireTime(value: Long) = PreferenceStore.instance
            .putLong("NO_AD_CARDS_EXPIRE_TIME", value)

    // True before any IDs are set, after reset, or after an empty or null in-app list is passed.
    // Subscription IDs are not checked.
    fun isOnlineSkuListEmpty(): Boolean = inAppSkuIds.isNullOrEmpty()

    // Returns only what was cached when it was called. On a miss it starts a single-ID query of
    // skuType that fills the cache for later calls, but this call still returns the null it read.
    // An empty ID returns null without querying.
    fun getSkuDetails(skuId: String, skuType: String = "subs"): ProductDetails?
    {
        if (TextUtils.isEmpty(skuId)) return null
        val details = synchronized(lock) {
            if (productDetails.containsKey(skuId)) productDetails[skuId] else null
        }
        if (details == null) queryProductDetailsForSku(skuType, skuId, null)
        return details
    }

    // The billing key comes from a string resource read through wwkk.appHolder's context. The
    // global listener is set before queryOwnedPurchases runs.
    fun init(ctx: Context)
    {
        BillingKit.init(ctx, wwkk.appHolder.getContext().getString(R.string.app_google_billing_key), JLPurchaseBillingImpl())
        BillingKit.getTools().init(null)
        BillingKit.getTools().setGlobalListener(GlobalOrdersListener.instance)
        queryOwnedPurchases()
    }

    /**
     * 按顺序在各SKU列表中查找指定的SKU
     */
    fun findSkuById(skuProductId: String): JLPurchaseSkuBookCoins?
    {
        // The first list holding the ID wins. An ID present in both subsOfferCoins and subsCoins
        // returns the subsOfferCoins object. Every search runs inside the lock, and returning from
        // the lambdas leaves the method directly.
        synchronized(lock) {

            subsOfferCoins.forEach {
                if (TextUtils.equals(skuProductId, it.skuId)) return it
            }
            inAppCoins.forEach {
                if (TextUtils.equals(skuProductId, it.skuId)) return it
            }
            if (singleSku != null) {
                singleSku!!.let {
                    if (TextUtils.equals(skuProductId, it.skuId)) return it
                }
            }
            subsCoins.forEach {
                if (TextUtils.equals(skuProductId, it.skuId)) return it
            }
            highSkus.forEach {
                if (TextUtils.equals(skuProductId, it.skuId)) return it
            }
            extraCoins.forEach {
                if (TextUtils.equals(skuProductId, it.skuId)) return it
            }
            // Only each product's highSku is compared. Its originSku is never returned from here.
            raisePriceInfo?.let {
                it.products?.forEach { info ->
                    if (TextUtils.equals(skuProductId, info.highSku?.skuId)) return info.highSku
                }
            }
            offerCoins.forEach {
                if (TextUtils.equals(skuProductId, it.skuId)) return it
            }
            if (TextUtils.equals(skuProductId, subSku?.skuId)) return subSku
            if (TextUtils.equals(skuProductId, onceOfferInfo?.sku?.skuId) && onceOfferInfo != null) return onceOfferInfo!!.sku
        }

        return null
    }

    // Returns "" when details is null, has no subscription offers, or its first offer has no
    // token. Only the first offer is considered.
    fun getSubscriptionOfferToken(details: ProductDetails?): String
    {
        val offerToken = details?.subscriptionOfferDetails?.getOrNull(0)?.offerToken ?: ""
        return offerToken
    }

    // Passes the listener straight to BillingKit's tools registry. removePurchaseListener undoes
    // this.
    fun addPurchaseListener(listener: GlobalQueryListener?)
    {
        BillingKit.getTools().registerListener(listener)
    }

    fun removePurchaseListener(listener: GlobalQueryListener?)
    {
        BillingKit.getTools().unregisterListener(listener)
    }

    // Clears every in-memory list, the cached details, both ID lists and the persisted no-ad
    // stage. It leaves cardActive, the billing purchase stage and all stored expire times
    // untouched.
    fun reset()
    {
        synchronized(lock) {

            inAppSkuIds = null
            subsSkuIds = null
            productDetails.clear()
            subsCoins.clear()
            inAppCoins.clear()
            singleSku = null
            stateCode = 0
            raisePriceInfo = null
            onceOfferInfo = null
            coupons.clear()
            subsOfferCoins.clear()
            offerCoins.clear()
            rawCoins.clear()
            highSkus.clear()
            extraCoins.clear()
            subSku = null
            setNoAdCardsStage("")
        }
    }

    // A narrower reset. It clears the billing stage, the subscription, in-app, coupon, high and
    // extra lists, but keeps cached details, the ID lists, singleSku, subSku, the offer lists and
    // raw coins.
    fun clearCachedSkus()
    {
        synchronized(lock) {
            setBillingPurchaseStage("")
            subsCoins.clear()
            inAppCoins.clear()
            coupons.clear()
            highSkus.clear()
            extraCoins.clear()
        }

    }

    /**
     * 预设置在线SKU列表
     */
    fun updateOnlineSkuIds(inAppIds: List<String>?, subIds: List<String>?, listener: SkuDetailsListener?)
    {
        // A query is needed only when the new list is non-null and not already covered. With
        // current [a, b], the new list [a] gives false and [a, c] gives true.
        val needSync = inAppIds != null && (inAppSkuIds == null || !inAppSkuIds!!.containsAll(inAppIds))
        val subsNeedSync = subIds != null && (subsSkuIds == null || !subsSkuIds!!.containsAll(subIds))
        Log.d(TAG, "preSetOnlineSkuList -- needSync: $needSync, subsNeedSync: $subsNeedSync")
        // The IDs are assigned even when null, so passing null forgets the previous list.
        inAppSkuIds = inAppIds
        subsSkuIds = subIds
        // Subscriptions are fetched first and in-app details only in their callback. The caller's
        // listener therefore hears only the in-app response, and the in-app query runs even when
        // needSync is false.
        if (subsNeedSync)
        {
            querySubsSkuDetails(object : SkuDetailsListener
            {
                override fun onProductDetailsResponse(resultCode: Int, skuDetails: List<ProductDetails>?)
                {
                    queryInAppSkuDetails(listener)
                }
            })
        } else if (needSync)
        {
            queryInAppSkuDetails(listener)
        } else
        {
            // Nothing changed, so the listener gets code 0 and an empty list at once without
            // querying.
            listener?.onProductDetailsResponse(0, listOf())
        }
    }

    // When the in-app ID list is null or empty, no query starts and the listener is never called.
    fun queryInAppSkuDetails(listener: SkuDetailsListener? = null)
    {
        Log.d(TAG, "queryInAppSkuDetailsAsync")
        inAppSkuIds?.let {
            if (it.isNotEmpty()) queryProductDetailsAndCache("inapp", it, listener)
        }
    }

    // Mirrors queryInAppSkuDetails for subscription IDs, with the same silence when the list is
    // null or empty.
    fun querySubsSkuDetails(listener: SkuDetailsListener? = null)
    {
        Log.d(TAG, "querySubsSkuDetailsAsync")
        subsSkuIds?.let {
            if (it.isNotEmpty()) queryProductDetailsAndCache("subs", it, listener)
        }
    }

    /**
     * 缓存Sku信息到内存
     */
    private fun putProductDetails(collection: List<ProductDetails>?)
    {
        synchronized(lock) {
            collection?.forEach {

                productDetails[it.productId] = it
            }

            Log.d(TAG, "addProductDetail: cached sku count: ${productDetails.size}")
        }
    }

    /**
     * 查询SKU详情
     */
    private fun queryProductDetailsAndCache(skuType: String, skuIds: List<String>, listener: SkuDetailsListener?)
    {
        BillingKit.getTools().querySkuDetails(skuType, skuIds, object : SkuDetailsListener
        {
            override fun onProductDetailsResponse(resultCode: Int, skuDetails: List<ProductDetails>?)
            {
                Log.d(TAG, "queryProductDetailsAndCache: code: $resultCode, sku size: ${skuDetails?.size ?: 0}")
                // The cache is filled before the listener runs, so getSkuDetails inside the
                // callback can already find these products.
                putProductDetails(skuDetails)
                listener?.onProductDetailsResponse(resultCode, skuDetails)
            }
        })

    }

    // The single-ID form used by getSkuDetails on a cache miss, which passes a null listener.
    private fun queryProductDetailsForSku(skuType: String, skuIds: String, listener: SkuDetailsListener?)
    {
        BillingKit.getTools().querySkuDetails(skuType, arrayListOf(skuIds), object : SkuDetailsListener
        {
            override fun onProductDetailsResponse(resultCode: Int, skuDetails: List<ProductDetails>?)
            {
                Log.d(TAG, "queryProductDetailsAndCache: code: $resultCode, sku size: ${skuDetails?.size ?: 0}")
                putProductDetails(skuDetails)
                listener?.onProductDetailsResponse(resultCode, skuDetails)
            }
        })
    }

    /**
     * 全局已购订单查询回调
     */
    private class GlobalOrdersListener : GlobalQueryListener
    {
        // Only logs owned orders. Results with a nonzero code are ignored.
        override fun onGlobalOrdersQueried(resultCode: Int, orders: List<BiPurchaseInfo>?)
        {
            if (resultCode == 0)
            {
                if (!orders.isNullOrEmpty())
                {
                    Log.d(TAG, "global found owned billing orders: ${orders.size}")
                    orders.forEach {
                        Log.d(TAG, "global billing order detail : ${it.originalJson}")
                    }
                } else
                {
                    Log.d(TAG, "global found no owned billing orders")
                }
            }
        }

        companion object
        {
            val instance = GlobalOrdersListener()
        }
    }

    // Persisted under BILLING_PURCHASE_STAGE, shared with setBillingPurchaseStage.
    // getPurchaseStage reads "" when it is unset.
    fun setPurchaseStage(stage: String)
    {
        setBillingPurchaseStage(stage)
    }

    fun getPurchaseStage(): String
    {
        return getBillingPurchaseStage()
    }

    /** The first-discount offer now due, named by its stage ("first_discount2", ...; "" when none). */
    fun getFirstProductId(): String = getPurchaseStage()

    // Does nothing unless BillingKit reports the connection as both connected and ready.
    private fun queryOwnedPurchases()
    {
        if (BillingKit.getTools().isConnected() && BillingKit.getTools().isReady())
        {
            addPurchaseListener(null)
        }
    }

    // value is in seconds. For example, 3600 stores now + 3,600,000 ms, and zero or less stores 0.
    fun setNoAdCardsExpireIn(value: Long)
    {
        setNoAdCardsExpireTime(if (value > 0) System.currentTimeMillis() + value * 1000 else 0)
    }

    /** When the user's remaining no-ad cards expire (ms since the epoch, 0 for none), as the server last said. */
    var noAdCardsRemainExpireAt: Long
        // Uses the same key as setNoAdCardsRemainExpireAt and getNoAdCardsRemainExpireAt. The
        // JvmName renames stop its accessors from clashing with those functions on the JVM.
        @JvmName("readNoAdCardsRemainExpireAt") get() = PreferenceStore.instance.getLong("NO_AD_CARDS_REMAIN_EXPIRE_AT", 0L)
        @JvmName("writeNoAdCardsRemainExpireAt") set(value) = PreferenceStore.instance.putLong("NO_AD_CARDS_REMAIN_EXPIRE_AT", value)

    // Same seconds-to-absolute conversion as setNoAdCardsExpireIn, but for the card activity
    // timer.
    fun setNoAdCardsActExpireIn(value: Long)
    {
        setNoAdCardsActExpireTime(if (value > 0) System.currentTimeMillis() + value * 1000 else 0)
    }

    fun setCardActive(active: Boolean)
    {
        cardActive = active
    }

    var onceOfferProductInfo: JLOnceOfferProductInfo?
        get() = onceOfferInfo
        set(productInfo)
        {
            // The offer's sku is priced under the lock before it is published. The getter reads
            // the field without the lock.
            synchronized(lock) {
                if (productInfo != null) {
                    productInfo.sku?.calculateGPSkuPrice()
                }
                onceOfferInfo = productInfo

            }
        }

    // 0 when no raise-price info is set or its remainDur is null.
    val raisePriceRemainDuration: Long
        get() = raisePriceInfo?.remainDur ?: 0
    // For example, setCardActive(true) with an activity expire time already past gives false.
    val isCardActive: Boolean
        get() = cardActive && getNoAdCardsActRemainSeconds() > 0

    // A null list keeps the current entries. An empty list clears them. Each entry is priced
    // before the swap.
    fun setInAppCoins(list: MutableList<JLPurchaseSkuBookCoins>?)
    {
        synchronized(lock) {
            list?.let {
                it.forEach { coins ->
                    coins.calculateGPSkuPrice()
                }
                inAppCoins.clear()
                inAppCoins.addAll(it)
            }
        }
    }

    fun getInAppCoins() = inAppCoins.toList()

    // Coins and coupons are replaced independently, and a null argument keeps its current list.
    // The state code is stored in every case.
    fun setCoinsAndCoupons(coins: MutableList<JLPurchaseSkuBookCoins>?, coupons: MutableList<JLPurchaseCouponInfo>?, state: Int)
    {
        synchronized(lock) {
            coins?.let {
                it.forEach { coins ->
                    coins.calculateGPSkuPrice()
                }

                subsCoins.clear()
                subsCoins.addAll(it)
            }
            coupons?.let {
                this.coupons.clear()
                this.coupons.addAll(it)
            }
            stateCode = state
        }
    }

    // Same null-keeps, empty-clears rule as setInAppCoins.
    fun setExtraCoins(list: MutableList<JLPurchaseSkuBookCoins>?)
    {
        synchronized(lock) {
            list?.let {
                it.forEach { coins ->
                    coins.calculateGPSkuPrice()
                }
                extraCoins.clear()
                extraCoins.addAll(it)
            }
        }
    }

    fun setHighSkus(list: MutableList<JLPurchaseSkuBookCoins>?)
    {
        synchronized(lock) {
            list?.let {
                it.forEach { coins ->
                    coins.calculateGPSkuPrice()
                }
                highSkus.clear()
                highSkus.addAll(it)
            }
        }
    }

    fun getSubsCoins() = subsCoins.toList()

    // A null sku leaves the previous singleSku in place.
    fun setSingleSku(sku: JLPurchaseSkuBookCoins?)
    {
        synchronized(lock) {
            sku?.let {
                it.calculateGPSkuPrice()
                singleSku = it
            }
        }
    }

    fun getSingleSku() = singleSku

    fun setRaisePriceInfo(info: JLRaisePriceInfo?)
    {
        // Prices both the high and origin SKU of each product before storing the info. A null info
        // clears it.
        synchronized(lock) {
            info?.products?.forEach { coins ->
                coins.highSku?.calculateGPSkuPrice()
                coins.originSku?.calculateGPSkuPrice()
            }
            raisePriceInfo = info
        }
    }

    fun getSubsOfferCoins() = subsOfferCoins.toList()

    /**
     * 设置订阅优惠列表，baseSkuId对应的SKU时长作为计算原价的基准
     */
    fun setSubsOfferCoins(coins: MutableList<JLPurchaseSkuBookCoins>?, baseSkuId: String?)
    {
        coins?.let {
            synchronized(lock) {
                // The base is looked up within the same incoming list. When baseSkuId is absent,
                // no entry gets an origin price.
                val threeRaw = it.find { coins ->
                    coins.skuId == baseSkuId
                }
                it.forEach { coins ->
                    coins.calculateGPSkuPrice()
                    // Only productType 1 entries get an origin price, scaled by their duration
                    // over the base duration. For example, 12 over 3 gives 4, and any fraction is
                    // dropped. Every entry is marked "subs".
                    if (coins.productType == 1 && threeRaw != null)
                            coins.calculateOriginGPSkuPrice((coins.duration / threeRaw.duration).toInt())
                    coins.skuType = "subs"
                }

                subsOfferCoins.clear()
                subsOfferCoins.addAll(it)
            }
        }
    }


    fun getOfferCoins() = offerCoins

    // Each entry is priced and marked "subs", and the stored list ends as the incoming entries.
    fun setOfferCoins(coins: MutableList<JLPurchaseSkuBookCoins>?)
    {
        coins?.let {
            synchronized(lock) {
                it.forEach { coins ->
                    coins.calculateGPSkuPrice()
                    coins.skuType = "subs"
                    offerCoins.clear()
                    offerCoins.addAll(it)
                }
            }
        }
    }

    // Unlike setSingleSku, a null argument here clears the stored subSku.
    fun setSubSku(subSku: JLPurchaseSkuBookCoins?)
    {
        synchronized(lock) {
            subSku?.let {
                subSku.calculateGPSkuPrice()
            }
            subSku?.let {
                it.skuType = "subs"
            }
            this.subSku = subSku
        }

    }

    fun getStateCode() = stateCode

    // A null list keeps the current raw coins. Otherwise the entries are priced and the list is
    // replaced.
    fun setRawCoins(coins: MutableList<JLPurchaseSkuBookCoins>?)
    {
        coins?.let {
            synchronized(lock) {
                it.forEach { coins ->
                    coins.calculateGPSkuPrice()
                }

                rawCoins.clear()
                rawCoins.addAll(it)
            }
        }
    }

    fun getHighSkus() = highSkus.toList()
    fun getCoupons() = coupons.toList()
    fun getExtraCoins() = extraCoins.toList()

    fun isNoAdCardsFloatClosed() = PreferenceStore.instance.getBoolean("NO_AD_CARDS_FLOAT_CLOSED", false)

    fun setNoAdCardsFloatClosed(value: Boolean) = PreferenceStore.instance.putBoolean("NO_AD_CARDS_FLOAT_CLOSED", value)

    fun getNoAdCardsStage() = PreferenceStore.instance.getString("NO_AD_CARDS_STAGE", "")

    fun getBillingPurchaseStage() = PreferenceStore.instance.getString("BILLING_PURCHASE_STAGE", "")

    fun setNoAdCardsStage(value: String) = PreferenceStore.instance.putString("NO_AD_CARDS_STAGE", value)

    fun setBillingPurchaseStage(value: String) = PreferenceStore.instance.putString("BILLING_PURCHASE_STAGE", value)

    // Does nothing while a first-discount window is still running. On day 1 from ActiveDayTracker
    // the window is 24 hours from now. On any other day it ends at the start of tomorrow.
    fun initNoAdCardsStage()
    {
        if (getFirstDiscountRemainSeconds() > 0) return

        setFirstDiscountExpireTime(
                when (ActiveDayTracker.getDaysSinceFirstActive())
                {
                    1 -> System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS
                    else -> DateUtils2.getTomorrowStartMillis()
                }
        )
    }

    fun getNoAdCardsActRemainSeconds(): Long
    {
        // The ms difference is truncated to whole seconds. For example, 1500 ms left gives 1, and
        // a past or 0 expire time gives 0.
        val duration = getNoAdCardsActExpireTime() - System.currentTimeMillis()
        return if (duration > 0) duration / 1000 else 0
    }

    fun getNoAdCardsRemainSeconds(): Long
    {
        val duration = getNoAdCardsExpireTime() - System.currentTimeMillis()
        return if (duration > 0) duration / 1000 else 0
    }

    fun getFirstDiscountRemainSeconds(): Long
    {
        val duration = getFirstDiscountExpireTime() - System.currentTimeMillis()
        return if (duration > 0) duration / 1000 else 0
    }

    // Read without the lock. Falls back to 42 when no subscription coin has type "103" or its
    // discountOff is null.
    val subsDiscountOff: Int
        get()
        {
            return subsCoins.find { coins -> coins.type == "103" }?.discountOff
                    ?: 42
        }

    // 0 whenever enablePurchaseV2 is off. Otherwise the level follows the billing stage:
    // "first_discount2" gives 6, "first_discount3" gives 7, and any other value, including "",
    // gives 5.
    fun getFirstDiscountLevel(): Int
    {
        return if (EzUtil.instance.enablePurchaseV2)
        {
            when (getBillingPurchaseStage())
            {
                "first_discount2" -> 6
                "first_discount3" -> 7
                else -> 5
            }
        } else 0
    }

    // The same check as isCardActive, given as 1 or 0.
    val cardActiveFlag: Int
        get() = if (isCardActive) 1 else 0

    fun hasNoAdCardsRemain() = getNoAdCardsRemainSeconds() > 0

    // Writes the same preference as the noAdCardsRemainExpireAt property setter.
    fun setNoAdCardsRemainExpireAt(value: Long)
            = PreferenceStore.instance.putLong("NO_AD_CARDS_REMAIN_EXPIRE_AT", value)

    fun getNoAdCardsRemainExpireAt()
            = PreferenceStore.instance.getLong("NO_AD_CARDS_REMAIN_EXPIRE_AT", 0L)

    /**
     * 获取Sku的价格
     */
    fun formatSkuPrice(sku: String?, salePrice: Float): String
    {
        // Used only in the debug log. Each getSkuDetails miss here also starts its own single-ID
        // query.
        val detail = getSkuDetails(sku ?: "")
        // salePrice is widened to Double and rounded half-up to 2 places. toFloat then drops
        // trailing zeros, so 4.90 prints as "US$4.9".
        val bigDecimal = BigDecimal(salePrice * 1.0).setScale(2, BigDecimal.ROUND_HALF_UP)
        if (wwkk.appHolder.isDebug())
        {
            Log.d("NP_PURCHASE_SKU", "sku price transform: salePrice:$salePrice, sku:${detail?.toString() ?: ""}")
        }
        return when (val latestDetail = getSkuDetails(sku ?: ""))
        {
            null -> "US$${bigDecimal.toFloat()}"
            else ->
            {
                // In-app products use the one-time offer price. Others use the first pricing phase
                // of the first subscription offer. A null or empty formatted price falls back to
                // the US$ text.
                if (latestDetail.productType == "inapp")
                {
                    latestDetail.oneTimePurchaseOfferDetails?.formattedPrice.takeIf {
                        !it.isNullOrEmpty()
                    } ?: "US$${bigDecimal.toFloat()}"
                } else
                {
                    latestDetail.subscriptionOfferDetails?.getOrNull(0)?.pricingPhases?.pricingPhaseList?.getOrNull(0)?.formattedPrice.takeIf {
                        !it.isNullOrEmpty()
                    } ?: "US$${bigDecimal.toFloat()}"
                }
            }

        }


    }

    /**
     * 按倍数计算并格式化SKU的价格
     */
    fun formatSkuPriceScaled(sku: String?, salePrice: Float, scaled: Int): String
    {
        // Fetched for the debug log only, like the first lookup in formatSkuPrice.
        val detail = getSkuDetails(sku ?: "")
        val bigDecimal = BigDecimal(salePrice * 1.0).setScale(2, BigDecimal.ROUND_HALF_UP)
        if (wwkk.appHolder.isDebug())
        {
            Log.d("NP_PURCHASE_SKU", "sku price transform: salePrice:$salePrice, sku:${detail?.toString() ?: ""}")
        }
        return when (val latestDetail = getSkuDetails(sku ?: ""))
        {
            null -> "US$${bigDecimal.toFloat()}"
            else ->
            {
                if (latestDetail.productType == "inapp")
                {
                    val price = latestDetail.oneTimePurchaseOfferDetails?.formattedPrice
                    val amount = latestDetail.oneTimePurchaseOfferDetails?.priceAmountMicros ?: 0L
                    val code = latestDetail.oneTimePurchaseOfferDetails?.priceCurrencyCode
                    if (!price.isNullOrEmpty())
                    {
                        // Micros times scaled, divided by one million, rounded half-up to 2
                        // places. For example, 1,990,000 micros with scaled 3 gives 5.97, printed
                        // as currency code plus amount, such as "USD5.97".
                        val formatCount = BigDecimal((amount * scaled).toDouble() / 1000000.0).setScale(2, BigDecimal.ROUND_HALF_UP)
                        "${code}${formatCount.toFloat()}"
                    } else
                        "US$${bigDecimal.toFloat()}"
                } else
                {
                    // Same first-offer, first-phase choice as formatSkuPrice. The amount is
                    // multiplied only when a formatted price exists.
                    val pricingPhases = latestDetail.subscriptionOfferDetails?.getOrNull(0)?.pricingPhases?.pricingPhaseList?.getOrNull(0)

                    val price = pricingPhases?.formattedPrice
                    val amount = pricingPhases?.priceAmountMicros ?: 0L
                    val code = pricingPhases?.priceCurrencyCode
                    if (!price.isNullOrEmpty())
                    {
                        val formatCount = BigDecimal((scaled * amount).toDouble() / 1000000.0).setScale(2, BigDecimal.ROUND_HALF_UP)
                        "${code}${formatCount.toFloat()}"
                    } else
                        "US$${bigDecimal.toFloat()}"
                }
            }

        }
    }

    // Matches the product's own skuId, not its highSku ID as findSkuById does. Returns null
    // without raise-price info, and reads without the lock.
    fun findRaisePriceProduct(coinsId: String?): JLHighSkuBookCoins?
    {
        return raisePriceInfo?.products?.find { coins -> coins.skuId == coinsId }
    }
}

/**
 * A top-level constant, so the nested GlobalOrdersListener logs under the same tag.
 */
const val TAG = "JL_PURCHASE_TAG"
