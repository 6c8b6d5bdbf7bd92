package com.daltedex.literaturemodule.welfare.delegate

import com.daltedex.literaturemodule.welfare.bean.PurchaseActRetainInfo
import app.util.json.JsonUtils
import com.daltedex.jlpurchase.billing.JLBillingDataHandler
import com.daltedex.jlpurchase.model.JLPurchaseSkuBookCoins
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.AppStateCache
import com.daltedex.library.utils.PreferenceStore
import com.daltedex.library.utils.RetryWithDelay
import com.daltedex.library.utils.rx.LifecycleTransformers
import com.daltedex.library.utils.rx.subscribeEx
import com.daltedex.literaturemodule.utils.DateTimeUtils
import com.daltedex.literaturemodule.welfare.WelfareManager
import com.daltedex.literaturemodule.welfare.bean.PurchaseActSplashBean
import com.daltedex.literaturemodule.welfare.bean.WelfarePurchaseActEntity

/**
 * Holds the current purchase activity in memory and keeps a JSON copy of its splash data in
 * preferences, so the splash can be read before any fetch completes.
 */
object PurchaseActDelegate {

    /** The queue's check for the purchase-act popup on [homeTab] (same as [shouldShowHomePop]). */
    fun canShow(homeTab: Int): Boolean = shouldShowHomePop(homeTab)
    /** Callers reach the object as `instance` too. */
    val instance: PurchaseActDelegate get() = this

    /**
     * Set while a request is in flight. A second fetchPurchaseAct call in that time returns at
     * once and never invokes its callback.
     */
    private var fetching = false

    private var currentEntity: WelfarePurchaseActEntity? = null

    fun hasV3Accumulation(): Boolean {
        return currentEntity?.v3AccumulationInfo != null
    }

    /**
     * The request is retried once after 1500 ms. On error the previous entity is kept, and the
     * callback reports whether one is still held.
     */
    fun fetchPurchaseAct(lifecycleOwner: Any?, callback: ((hasEntity: Boolean) -> Unit)?) {
        if (fetching) return
        fetching = true
        val observable = WelfareManager.mService
            .purchaseAct
            .compose(LifecycleTransformers.bindUntilDestroy(lifecycleOwner))
            .compose(LifecycleTransformers.ioMainTransformer())
            .retryWhen(RetryWithDelay(1, 1500))
        observable.subscribeEx {
            onSuccess {
                fetching = false
                setEntity(it)
                WelfareManager.refreshPurchaseAct()
                callback?.invoke(hasEntity())
            }
            onError {
                fetching = false
                callback?.invoke(hasEntity())
            }
        }
    }

    fun clearEntity() {
        currentEntity = null
        cacheSplash(null)
    }

    fun setEntity(entity: WelfarePurchaseActEntity?) {
        // If the new entity carries no skuList, the previous entity's list is carried over. An
        // empty list is stored but not pushed to the billing handler.
        val newSkuList = entity?.skuList ?: this.currentEntity?.skuList
        newSkuList?.let {
            if (it.isNotEmpty()) {
                JLBillingDataHandler.getInstance().setHighSkus(it.toMutableList())
            }
        }
        // This runs before currentEntity is replaced, so it reads the v3AccumulationInfo of the
        // entity being replaced.
        JLBillingDataHandler.getInstance().setSubSku(this.currentEntity?.v3AccumulationInfo?.noAdProduct)
        this.currentEntity = entity
        this.currentEntity?.skuList = newSkuList
        // This must run after the assignment and before cacheSplash, so the cached splash gets the
        // formatted minPrice.
        refreshMinPrice()
        cacheSplash(entity)
    }

    fun getEntity(): WelfarePurchaseActEntity? {
        return currentEntity
    }

    /**
     * 累积送充提至首页
     */
    fun shouldShowHomePop(pageName: Int): Boolean {
        return (currentEntity?.enableHomePop ?: false)
                && !AppStateCache.isPurchaseActPopupShow()
                && pageName != 6
    }

    /** The home's dialog queue pops the activity up on the given tab. */
    fun canShow(homeTab: Int): Boolean = shouldShowHomePop(homeTab)

    fun getActEntity(): WelfarePurchaseActEntity? = getEntity()

    fun getRetainInfo(): PurchaseActRetainInfo? = currentEntity?.retainInfo

    fun hasEntity(): Boolean {
        return this.currentEntity != null
    }

    private fun cacheSplash(entity: WelfarePurchaseActEntity?) {
        // An empty string is stored when there is no entity or the splash is disabled.
        // getCachedSplash treats a blank value as no splash.
        val js = if (entity != null && entity.enableSplashScreen) {
            // Any weekDay other than "Saturday", including null, gets the Sunday background.
            val web = when (entity.weekDay) {
                "Saturday" -> PurchaseActRes.PurchaseActSaturday.getSplashScreenBg()
                else -> PurchaseActRes.PurchaseActSunday.getSplashScreenBg()
            }
            val bean = PurchaseActSplashBean(
                web,
                entity.maxPercent,
                DateTimeUtils.addDays(System.currentTimeMillis(), 1),
                entity.weekDay,
                entity.minPrice,
                entity.userType
            )
            JsonUtils.toJson(bean)
        } else {
            ""
        }
        PreferenceStore.instance.putString("LAUNCH_SPLASH_PURCHASE_ACT", js ?: "")
    }

    fun getActRes(): PurchaseActRes {
        // Unknown or missing weekDay falls back to Saturday here, while cacheSplash falls back to
        // Sunday.
        return when (this.currentEntity?.weekDay) {
            "Saturday" -> PurchaseActRes.PurchaseActSaturday
            "Sunday" -> PurchaseActRes.PurchaseActSunday
            else -> PurchaseActRes.PurchaseActSaturday
        }
    }

    fun getCachedSplash(): PurchaseActSplashBean? {
        val js = PreferenceStore.instance.getString("LAUNCH_SPLASH_PURCHASE_ACT")
        return if (js.isBlank()) {
            null
        } else {
            JsonUtils.fromJson(js, PurchaseActSplashBean::class.java)
        }
    }

    /**
     * Only runs when a minPriceProductId exists; otherwise the stored minPrice is returned as is,
     * or "" if it is null. A minPrice that fails to parse is formatted as 0.
     */
    private fun refreshMinPrice(): String {
        if (currentEntity?.v3AccumulationInfo?.minPriceProductId != null) {
            var minPrice = 0f
            try {
                minPrice =
                    currentEntity?.v3AccumulationInfo?.minPrice?.toFloat() ?: minPrice
            } catch (e: Exception) {
                e.printStackTrace()
            }
            val priceText = JLBillingDataHandler.getInstance().formatSkuPrice(
                currentEntity?.v3AccumulationInfo?.minPriceProductId ?: "",
                minPrice
            )
            currentEntity?.minPrice = priceText.trimPriceZeros()
        }
        return currentEntity?.minPrice ?: ""
    }

    /**
     * Drops only a trailing ".00" or ".0". For example "12.00" becomes "12", "12.0" becomes "12",
     * and "12.50" and "12" are unchanged.
     */
    private fun String?.trimPriceZeros(): String {
        val priceText = this
        return when {
            priceText.isNullOrEmpty() -> ""
            priceText.contains(".") -> {
                when {
                    priceText.endsWith(".00") -> {
                        return priceText.substring(0, priceText.length - 3)
                    }
                    priceText.endsWith(".0") -> {
                        return priceText.substring(0, priceText.length - 2)
                    }
                    else -> {
                        priceText
                    }
                }
            }
            else -> {
                priceText
            }
        }
    }

    fun getNoAdSku(): JLPurchaseSkuBookCoins? {
        return currentEntity?.v3AccumulationInfo?.noAdProduct
    }

    fun splitPrice(priceText: String? = null): Pair<String, String> {
        // An explicit priceText wins over the stored minPrice. Formatting is only retried when the
        // result is empty.
        var price = priceText ?: currentEntity?.minPrice ?: ""
        if (price.isEmpty()) {
            price = refreshMinPrice()
        }
        // The first number is the digits and the rest is the symbol. For example "US$12.5" gives
        // ("US$", "12.5"). With no digits the whole text becomes the symbol and the digits are "".
        val regex = "[0-9]+(\\.[0-9]+)?".toRegex()
        val priceDig = regex.find(price)?.value ?: ""
        val symbol = price.replace(priceDig, "")
        return Pair(symbol, priceDig)
    }

    /**
     * All track methods share the same fallback: the live entity is used first, then the cached
     * splash. cumulative is 1 when either has accumulation data.
     */
    fun trackEntranceShow(type: String) {
        val params = mutableMapOf<String, Any>()
        params["activity"] = when {
            currentEntity?.weekDay != null -> currentEntity?.weekDay ?: ""
            getCachedSplash()?.weekDay != null -> getCachedSplash()?.weekDay ?: ""
            else -> ""
        }
        params["cumulative"] = if (!hasV3Accumulation() && getCachedSplash()?.minPrice.isNullOrEmpty()) {
            0
        } else {
            1
        }
        params["user_type"] = if (currentEntity?.userType != null) {
            currentEntity?.userType ?: ""
        } else {
            getCachedSplash()?.userType ?: ""
        }
        params["type"] = type
        EventReporter.reportPath("recharge_entrance_show", params)
    }

    fun trackPageShow(source: String) {
        val params = mutableMapOf<String, Any>()
        params["activity"] = when {
            currentEntity?.weekDay != null -> currentEntity?.weekDay ?: ""
            getCachedSplash()?.weekDay != null -> getCachedSplash()?.weekDay ?: ""
            else -> ""
        }
        params["cumulative"] = if (!hasV3Accumulation() && getCachedSplash()?.minPrice.isNullOrEmpty()) {
            0
        } else {
            1
        }
        params["user_type"] = if (currentEntity?.userType != null) {
            currentEntity?.userType ?: ""
        } else {
            getCachedSplash()?.userType ?: ""
        }
        params["source"] = source
        // urcard is 1 only when the live entity offers a no-ad product; the cached splash is not
        // consulted.
        params["urcard"] = if (currentEntity?.v3AccumulationInfo?.noAdProduct == null) {
            0
        } else {
            1
        }
        EventReporter.reportPath("recharge_page_show", params)
    }

    fun trackPageClick(source: String, action: String) {
        val params = mutableMapOf<String, Any>()
        params["activity"] = when {
            currentEntity?.weekDay != null -> currentEntity?.weekDay ?: ""
            getCachedSplash()?.weekDay != null -> getCachedSplash()?.weekDay ?: ""
            else -> ""
        }
        params["cumulative"] = if (!hasV3Accumulation() && getCachedSplash()?.minPrice.isNullOrEmpty()) {
            0
        } else {
            1
        }
        params["user_type"] = if (currentEntity?.userType != null) {
            currentEntity?.userType ?: ""
        } else {
            getCachedSplash()?.userType ?: ""
        }
        params["source"] = source
        params["action"] = action
        EventReporter.reportPath("recharge_page_click", params)
    }

    fun trackEntranceClick(type: String, action: String) {
        val params = mutableMapOf<String, Any>()
        params["activity"] = when {
            currentEntity?.weekDay != null -> currentEntity?.weekDay ?: ""
            getCachedSplash()?.weekDay != null -> getCachedSplash()?.weekDay ?: ""
            else -> ""
        }
        params["cumulative"] = if (!hasV3Accumulation() && getCachedSplash()?.minPrice.isNullOrEmpty()) {
            0
        } else {
            1
        }
        params["user_type"] = if (currentEntity?.userType != null) {
            currentEntity?.userType ?: ""
        } else {
            getCachedSplash()?.userType ?: ""
        }
        params["type"] = type
        params["action"] = action
        EventReporter.reportPath("recharge_entrance_click", params)
    }

    fun trackCumulativeShow(source: String) {
        val params = mutableMapOf<String, Any>()
        params["activity"] = when {
            currentEntity?.weekDay != null -> currentEntity?.weekDay ?: ""
            getCachedSplash()?.weekDay != null -> getCachedSplash()?.weekDay ?: ""
            else -> ""
        }
        params["cumulative"] = if (!hasV3Accumulation() && getCachedSplash()?.minPrice.isNullOrEmpty()) {
            0
        } else {
            1
        }
        params["user_type"] = if (currentEntity?.userType != null) {
            currentEntity?.userType ?: ""
        } else {
            getCachedSplash()?.userType ?: ""
        }
        params["source"] = source
        EventReporter.reportPath("recharge_cumulative_show", params)
    }

    fun trackRechargeSuccess(type: String) {
        val params = mutableMapOf<String, Any>()
        params["activity"] = when {
            currentEntity?.weekDay != null -> currentEntity?.weekDay ?: ""
            getCachedSplash()?.weekDay != null -> getCachedSplash()?.weekDay ?: ""
            else -> ""
        }
        params["cumulative"] = if (!hasV3Accumulation() && getCachedSplash()?.minPrice.isNullOrEmpty()) {
            0
        } else {
            1
        }
        params["user_type"] = if (currentEntity?.userType != null) {
            currentEntity?.userType ?: ""
        } else {
            getCachedSplash()?.userType ?: ""
        }
        params["type"] = type
        // The counter is incremented before it is read, so the first recorded success reports num
        // = 1.
        AppStateCache.setPurchaseActPurchaseNum(AppStateCache.getPurchaseActPurchaseNum() + 1)
        params["num"] = AppStateCache.getPurchaseActPurchaseNum()
        EventReporter.reportPath("recharge_success_toast", params)
    }
}
