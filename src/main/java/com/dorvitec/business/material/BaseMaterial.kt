/*
 * Base class for one interstitial ad slot. Subclasses supply the slot config through
 * getMaterialInfo. This class loads, shows and destroys ads made by wwkk.getAdFactory() and
 * reports each stage to wwkk.getAnalytics(). Loading and showing both start by checking that the
 * factory's current placement equals BootCallbacks' placement key. A mismatch ends in onFailed on
 * loadCallback or showCallback. The held ad is replaced when it is null or when isReady() returns
 * true, which this code treats as unusable. The ad is then shown and dropped. Shown ads that are
 * not native or reward ads stay in shownMaterials until destroyShownMaterials destroys them.
 */
package com.dorvitec.business.material

import android.os.SystemClock
import com.gardavio.android.armada.api.AdStateListener
import com.gardavio.android.armada.api.InterstitialAd
import com.gardavio.android.armada.api.LoadCallback
import com.gardavio.android.armada.api.NativeAdData
import com.gardavio.android.armada.api.RewardAd
import com.gardavio.android.armada.api.ShowCallback
import com.dorvitec.business.base.RemoteConfig
import com.dorvitec.business.func.fluyt.BootCallbacks
import com.dorvitec.business.func.fluyt.getAdFactory
import com.dorvitec.business.analytics.events.AnalyticsEvents
import com.dorvitec.business.utils.ObjectChecks
import com.dorvitec.business.utils.Utils
import com.dorvitec.business.wwkk

abstract class BaseMaterial {
    /**
     * The single held ad. showMaterial sets it and clears it after every show attempt, whether the
     * attempt succeeds or fails.
     */
    private var material: InterstitialAd? = null
    /**
     * Ads that have already been shown, kept until destroyShownMaterials is called.
     */
    private val shownMaterials = ArrayList<InterstitialAd>()

    /**
     * showListener and closeListener are called by the wrapper listeners in showMaterial, after
     * each wrapper's analytics call.
     */
    private var showListener: LoadCallback? = null
    private var closeListener: ShowCallback? = null
    /**
     * loadCallback is notified by the request paths. showCallback is notified by the show paths.
     */
    var loadCallback: MaterialCallback? = null
    private var showCallback: MaterialCallback? = null
    /**
     * Stays null until setUsageMap is called.
     */
    private var usageMap: HashMap<String, Any>? = null
    /**
     * Only an uncached request writes it. Both listener callbacks in requestMaterial measure from
     * the latest value.
     */
    private var requestStartTime: Long = 0 // 用于记录请求开始时间

    fun setShowListener(showListener: LoadCallback?) {
        this.showListener = showListener
    }

    fun setCloseListener(closeListener: ShowCallback?) {
        this.closeListener = closeListener
    }

    fun setShowCallback(showCallback: MaterialCallback?) {
        this.showCallback = showCallback
    }

    /**
     * 检查并展示素材
     */
    open fun checkAndShowMaterial() {
        ObjectChecks.requireNonNull(getMaterialInfo(), "material must be not null")
        val davinciId = getMaterialInfo()!!.davinciId
        wwkk.log(getMaterialName(), "[Material] $davinciId check and show material")
        wwkk.getAnalytics()
            .logShowCheck(davinciId, getUsageMap())
        // The request id is a Utils.md5 hash of the app id, a fixed text and the current
        // milliseconds. The same id goes to logShowRequest, logShow, logLoaded and logClosed, so
        // the events of one show share it.
        val requestId: String = Utils.md5(wwkk.getAppId() + "checkAndShowMaterial" + System.currentTimeMillis())
        //判断场景
        val currentPlacement: String = getPlacement()
        // On a mismatch, the current placement becomes the failed_reason and showMaterial is never
        // reached.
        if (BootCallbacks.Companion.getPlacementKey() == currentPlacement) {
            wwkk.getAnalytics()
                .logShowRequest(davinciId, getUsageMap(), requestId)
            showMaterial(davinciId, requestId)
        } else {
            reportFailure(currentPlacement)
            notifyFailure(showCallback)
        }
    }

    /**
     * 销毁已经展示过的素材
     */
    fun destroyShownMaterials() {
        // The list is copied and cleared first, so it is empty even if a destroy call throws. Each
        // failing ad's exception is printed, and the loop moves on to the next ad.
        val copy: MutableList<InterstitialAd> = ArrayList<InterstitialAd>(shownMaterials)
        shownMaterials.clear()
        for (ad in copy) {
            try {
                ad.destroy()
            } catch (ignore: Exception) {
                ignore.printStackTrace()
            }
        }
    }

    /**
     * 做一些异常通知
     *
     * @param currentPlacement 当前节点
     */
    private fun reportFailure(currentPlacement: String) {
        // When a usage map is set, this is that same map object. So adspace and failed_reason stay
        // in it and appear in later events too.
        val reportMap: HashMap<String, Any> = getUsageMap()
        reportMap["adspace"] = getMaterialInfo()!!.davinciId
        reportMap["failed_reason"] = currentPlacement
        wwkk.getAnalytics()
            .trackEventWithParams(AnalyticsEvents.getMaterialShowFailed(), reportMap)
    }

    open fun getUsageMap(): HashMap<String, Any> {
        // Returns the stored map itself, not a copy. When none is set, it returns a new empty map
        // on every call.
        return usageMap ?: HashMap()
    }

    protected fun getRawUsageMap(): HashMap<String, Any>? {
        return usageMap
    }

    /**
     * 检测依赖的素材缓存是否为空
     *
     * @return boolean 用来判断是否缓存可用
     */
    open fun isAvailable(): Boolean {
        // The slot is available when the held ad exists and isReady() is false. Otherwise it falls
        // back to the factory cache for the slot id. A null config with no usable ad gives false.
        var isAvailable = if (material == null) false else !material!!.isReady()
        if (!isAvailable) {
            val info: RemoteConfig.AdSlotConfig? = getMaterialInfo()
            if (info != null) {
                isAvailable = wwkk.getAdFactory().isCached(info.davinciId)
            }
        }
        return isAvailable
    }

    open fun checkAndRequestMaterial() {
        ObjectChecks.requireNonNull(getMaterialInfo(), "material must be not null")
        val davinciId = getMaterialInfo()!!.davinciId
        wwkk.log(getMaterialName(), "[Material] $davinciId check and request material")
        val currentPlacement: String? = getPlacement()
        if (BootCallbacks.Companion.getPlacementKey() == currentPlacement) {
            requestMaterial(davinciId)
        } else {
            // Unlike the show path, a placement mismatch here sends no analytics event.
            notifyFailure(loadCallback)
        }
    }

    /**
     * 设置一些行为数据
     *
     * @param usageMap 行为数据
     */
    open fun setUsageMap(usageMap: HashMap<String, Any>) {
        // Kept by reference, so later changes made by the caller are seen here.
        this.usageMap = usageMap
    }

    open fun getPlacement(): String {
        return wwkk.getAdFactory().getPlacement()
    }

    /**
     * 缓存素材
     *
     * @param davinciId 素材id
     */
    open fun requestMaterial(davinciId: Int) {
        // A cached slot reports success at once, without a request_time event.
        if (isAvailable()) {
            wwkk.log(
                getMaterialName(),
                "[Material] $davinciId has cache material"
            )
            notifySuccess(loadCallback)
        } else {
            // 记录请求开始时间
            requestStartTime = SystemClock.elapsedRealtime()
            // onAdClosed (request finished) is handled as load success and onAdLoaded (request cancelled) as load failure. Both report
            // elapsed milliseconds, e.g. started at 1000 and finished at 1350 gives request_time
            // 350.
            wwkk.getAdFactory().loadAd(davinciId, object : AdStateListener {
                override fun onAdClosed() {
                    wwkk.log(
                        getMaterialName(),
                        "[Material] $davinciId request success"
                    )
                    // 计算请求成功耗时
                    val successTime: Long = SystemClock.elapsedRealtime() - requestStartTime
                    // 埋点统计请求成功耗时
                    val successParams = HashMap<String, Any>()
                    successParams["request_time"] = successTime
                    successParams["request_status"] = "success"
                    wwkk.getAnalytics().trackEventWithParams(
                        AnalyticsEvents.getMaterialRequestTime(),
                        successParams
                    )
                    notifySuccess(loadCallback)
                }

                override fun onAdLoaded() {
                    wwkk.log(
                        getMaterialName(),
                        "[Material] $davinciId request failed"
                    )
                    // 计算请求失败耗时
                    val failedTime: Long = SystemClock.elapsedRealtime() - requestStartTime
                    // 埋点统计请求失败耗时
                    val failedParams = HashMap<String, Any>()
                    failedParams["request_time"] = failedTime
                    failedParams["request_status"] = "failed"
                    wwkk.getAnalytics().trackEventWithParams(
                        AnalyticsEvents.getMaterialRequestTime(),
                        failedParams
                    )
                    notifyFailure(loadCallback)
                }
            })
        }
    }

    /**
     * 展示素材
     *
     * @param davinciId 素材id
     * @param requestId 请求唯一id
     */
    open fun showMaterial(davinciId: Int, requestId: String) {
        wwkk.log(getMaterialName(), "[Material] $davinciId show material")
        // A held ad whose isReady() is true is destroyed first. A new one is then taken from
        // createAd.
        if (material == null || material!!.isReady()) {
            if (material != null) {
                if (material!!.isReady()) {
                    material!!.destroy()
                    material = null
                }
            }
            wwkk.log(
                getMaterialName(),
                "[Material] $davinciId material is null or expired"
            )
            material = wwkk.getAdFactory().createAd(davinciId)
        }
        // Only a non-null ad whose isReady() is false is shown. A null result from createAd falls
        // to the empty_material branch.
        if (material != null && !material!!.isReady()) {
            onMaterialReady(material!!)
            val loadListenerWrapper: LoadCallback = object : LoadCallback {
                override fun onLoadResult() {
                    wwkk.getAnalytics().logLoaded(
                        davinciId,
                        getUsageMap(),
                        requestId
                    )
                    showListener?.onLoadResult()
                }
            }
            val closeListenerWrapper: ShowCallback = object : ShowCallback {
                override fun onShowResult() {
                    wwkk.getAnalytics().logClosed(
                        davinciId,
                        getUsageMap(),
                        requestId
                    )
                    closeListener?.onShowResult()
                }
            }
            // 设置素材监听器
            material!!.addLoadCallback(loadListenerWrapper)
            material!!.addShowCallback(closeListenerWrapper)
            // Both wrappers are attached before showInterstitial, so results that arrive during
            // the show reach the analytics and the listeners.
            material!!.showInterstitial()
            wwkk.getAnalytics().logShow(
                davinciId,
                getUsageMap(),
                requestId
            )
            // Success is reported as soon as showInterstitial returns, not when the ad closes.
            notifySuccess(showCallback)
            onMaterialShown(material!!)
            // Native and reward ads are not kept for later destruction.
            if (material !is NativeAdData?
                && material !is RewardAd?
            ) {
                shownMaterials.add(material!!)
            }
            // Clearing the field makes the next show create a fresh ad.
            material = null
            wwkk.log(getMaterialName(), "[Material] $davinciId material has shown")
        } else {
            wwkk.log(
                getMaterialName(),
                "[Material] $davinciId material is null or expired"
            )
            // failed_reason is empty_material when no ad was obtained and material_expired when
            // the held ad's isReady() is true.
            if (material == null) {
                reportFailure("empty_material")
            } else {
                reportFailure("material_expired")
            }
            if (material != null) {
                material!!.destroy() // 销毁过期广告
            }
            material = null
            notifyFailure(showCallback)
        }
    }

    abstract fun getMaterialInfo(): RemoteConfig.AdSlotConfig?
    protected open fun onMaterialShown(popupMaterial: InterstitialAd) {}
    protected fun onMaterialReady(popupMaterial: InterstitialAd) {}
    /**
     * Used as the log tag in every wwkk.log call in this class.
     */
    fun getMaterialName(): String = this.javaClass.getSimpleName()

    interface MaterialCallback {
        fun onSuccess()
        fun onFailed()
    }

    companion object {
        /**
         * 素材类型
         */
        val materialTypeKey: String = "material_type"
        /**
         * Both helpers do nothing when the callback is null.
         */
        fun notifyFailure(callback: MaterialCallback?) {
            if (callback != null) {
                callback.onFailed()
            }
        }

        fun notifySuccess(callback: MaterialCallback?) {
            if (callback != null) {
                callback.onSuccess()
            }
        }
    }
}
