/*
 * Keeps a cache of ad materials for one network adapter and placement, and runs each load round
 * under policy limits. requestAds starts a background CheckAndRequestTask, which checks the
 * request policy, the no-fill window and the request cap. Its onPostExecute works out how many ads
 * to ask for and posts MSG_AD_REQUEST to a CacheHandler on the loader's looper; that runs
 * doStartLoading and fetch. loadImpl answers through onAdLoaded or onAdFailed, or a delayed
 * MSG_LOAD_TIMEOUT ends the round, and all three paths go through reportLoadInfo and onLoadResult,
 * which set state and notify the Listener. A new round starts only while state is not
 * loadingState, and pollAds can start a refill round after it hands out ads.
 */
package com.gardavio.android.armada.cache2

import android.content.BroadcastReceiver
import android.content.ComponentCallbacks
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import com.gardavio.android.armada.api.AdLoader
import com.gardavio.android.armada.api.MaterialRequestType
import com.gardavio.android.armada.core.BaseAdMaterial
import com.gardavio.android.armada.impl.AdCallback
import com.gardavio.android.armada.impl.LoadImpl
import com.gardavio.android.armada.sdk.AdConfig
import com.gardavio.android.armada.sdk.AdPlayer
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.sdk.CacheStateRecorder
import com.gardavio.android.armada.sdk.impression.ExecutorHolder
import com.gardavio.android.armada.sdk.policy.PolicyEvent
import com.gardavio.android.armada.utility.ArmadaLog
import com.gardavio.android.armada.utility.DeviceUtils
import com.gardavio.android.armada.utility.SSPInfo
import com.gardavio.android.armada.utility.TimeUtils
import com.gardavio.metis.tracking.AdRequestTracker
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Base loader that requests ads of one platform placement and keeps
 * the loaded materials in a cache.
 */
abstract class AdCacheLoader(
    // Source info configured by host
    protected val sourceInfo: AdConfig,
    // The real interactor with the target platform.
    val loadImpl: LoadImpl,
    // Placement
    protected val placement: String?,
    id: Int) : AdCallback, Comparable<AdCacheLoader> {

    // Last search session id
    private var searchId: String? = null

    /**
     * How many materials a round aims to hold. Depending on loadImpl.requestMode, onPostExecute
     * either asks for this whole count or subtracts the current cache size from it.
     */
    abstract val targetCount: Int

    /**
     * 获取本次请求的 ID, 如果强制刷新或者没有先获取本次ID
     *
     * @param force 是否强制刷新
     * @return  本次请求的 ID
     */
    private fun getSearchId(force: Boolean = false): String? {
        // Reuses the stored id unless force is true. When the id is null or forced, a new one is
        // made from DeviceUtils.createRequestId for this ad space, stored and returned, so fetch,
        // buildRequestParams and reportSspInfo in one round share the same id.
        return searchId.run {
            if (this == null || force) {
                return@run DeviceUtils.createRequestId(
                    sourceInfo.index).also {
                    searchId = it
                }
            } else {
                this
            }
        }
    }

    /**
     * Passing null makes the next getSearchId call create a fresh id.
     */
    fun setSearchId(searchId: String?) {
        this.searchId = searchId
    }

    // Loading state records
    private var requestCount = 0
    /**
     * Set in onPostExecute when a round starts: requestCount and count take the number asked for,
     * and loadCount is reset to 0. onAdLoaded then raises loadCount by each batch size, and
     * doStartLoading reads count.
     */
    private var loadCount = 0
    private var count = 0

    // Policy parameter
    private var impressionInterval = 0
    /**
     * Placement caps handed to isImpressionAllowed; a times value of zero or less turns that cap
     * off there. startTime holds the elapsedRealtime of the round start and is 0 between rounds.
     * extraData keeps the policyExtras of the last round for SSP reports and auto-refill.
     */
    private var impressionTimes = 0
    private var clickInterval = 0
    private var clickTimes = 0
    private var startTime = 0L
    private var extraData: Map<String, Any?>? = null

    // no fill policy
    private var noFillCount = 0
    /**
     * Set by setNoFillLimit. checkNoFillPolicy and reportLoadInfo read them.
     */
    private var noFillHours = 0

    // Bid state
    private var biddingEnabled = false
    /**
     * Tie-break in compareTo; a lower value sorts first.
     */
    private var priority = 0
    /**
     * Holds the last notifyBidWin or notifyBidLoss result and starts at 0, which is neither. Only
     * NET_FIRST_IF_LAST_BID_FAILED mode reads it.
     */
    private var bidState = 0

    // Loading  state records
    private var fetching = false
    private var listener: Listener? = null
    private var enabled = true
    /**
     * Moves to loadingState in onPostExecute and back to STATE_IDLE or STATE_LOADED in
     * onLoadResult. Any value other than loadingState lets a new round start.
     */
    private var state = STATE_IDLE
    /**
     * When true, pollAds starts an RF round after it hands out at least one ad.
     */
    private var autoRefill = true
    /**
     * Passed into SSPInfo by reportSspInfo.
     */
    private var requestTag: String? = null
    /**
     * Runs on the CheckAndRequestTask background thread before any slot of the request cap is
     * taken.
     */
    private fun checkNoFillPolicy(): Boolean {
        // Nothing is blocked when the count limit is zero or negative, or when no policy manager is
        // set.
        if (noFillCount <= 0) return false
        val policyHandler = ArmadaManager.policy ?: return false
        // Blocked while the window of the no-fill that reached noFillCount runs; the policy
        // manager's request check reports that as no_fill_forbidden.
        val params = HashMap<String, Any>()
        // The result of checkRequestPolicy is not used here. Only the policy_reason that the
        // manager writes into params decides the answer.
        policyHandler.checkRequestPolicy(adType.adConfig.name, sourceInfo.index, adType.typeName,
            placementId ?: "", params)
        return params["policy_reason"] == "no_fill_forbidden"
    }

    /**
     * Created on first use, on looper. That is loadImpl's own looper if it has one, otherwise a
     * pooled thread for this adType. All listener calls and load starts run there.
     */
    private val handler: Lazy<CacheHandler> = lazy {
        CacheHandler(this)
    }

    private fun obtainHandler(): CacheHandler {
        return handler.value
    }

    /**
     * Read once, when the CacheHandler is built. The !! throws if the pool has no thread for
     * adType.
     */
    open val looper: Looper get() {
        return loadImpl.looper ?: HandlerThreadPool.getThread(adType)!!.looper
    }

    /** Request type, manual request, auto request etc  */
    var requestType: MaterialRequestType = MaterialRequestType.RT

    /** Data structure stores the results which each fetching loading yielded  */
    var cachedAds: ConcurrentLinkedQueue<BaseAdMaterial> = ConcurrentLinkedQueue()
        private set

    /**
     * Registers this loader as loadImpl's callback, so onAdLoaded and onAdFailed arrive here, and
     * hands over the configured strategy before any load starts.
     */
    init {
        loadImpl.setListener(this)
        loadImpl.setLoadConfig(sourceInfo.strategy)
    }

    val adType: AdLoader get() = loadImpl.adUnit

    /**
     * @return Whether the platform is enabled, normally controlled by SDK kernel
     */
    val isEnabled: Boolean
        get() {
            return enabled
        }

    val isLoading: Boolean
        get() {
            // True from onPostExecute starting a round until onLoadResult ends it.
            return state == loadingState
        }

    /**
     * How many ads are currently ready to be presented
     */
    val availableCount: Int
        get() {
            // Trims first so expired ads are not counted. When the show policy blocks, 0 is
            // reported even if ads are cached.
            trimExpired()
            return if (!isImpressionAllowed(false)) {
                0
            } else cachedAds.size
        }

    /**
     * Reports network_not_available when the device is neither on wifi nor off cellular; otherwise
     * it reports the adapter's sourceName.
     */
    val noFillReason: String? get() = if (!DeviceUtils.isWifiOrNonCellular(ArmadaManager.hostContext)) {
        "network_not_available"
    } else {
        loadImpl.sourceName
    }

    /**
     * @return the ad is ready or not
     */
    val isReady: Boolean get() {
        // doStartLoading schedules the load timeout only when this is true. Otherwise a round ends
        // only through onAdLoaded or onAdFailed.
        return loadImpl.isBlocking
    }

    /**
     * The ecpm of the first ad material
     */
    val topPrice: Double get() {
        // peekAd sorts the cache first, so this is the highest ecpm held. It is -1.0 when the
        // cache is empty, so in compareTo a loader with any higher price sorts ahead of an empty
        // one.
        val adMaterial = peekAd()
        return if (adMaterial == null) -1.0 else adMaterial.ecpm
    }

    val latestTime: Long get() {
        // The largest remainingTime among cached ads; 0 when the cache is empty or no ad has
        // remaining time above 0.
        var latest = 0L
        for (adMaterial in cachedAds) {
            val remainingTime = adMaterial.remainingTime
            if (remainingTime > latest) {
                latest = remainingTime
            }
        }
        return latest
    }

    val loaderKey: String get() = "${adType.typeName}($placement)"

    val placementId: String?
        get() {
            // TextUtils.isEmpty treats null and an empty placement alike. Either falls back to the
            // ad space index as text; for example, index 7 gives "7".
            return if (TextUtils.isEmpty(placement)) sourceInfo.index.toString() else placement
        }

    /**
     * @return true if the platform is being requested
     */
    val isFetching: Boolean get() = fetching

    fun stopLoading() {
        // Only releases loadImpl and leaves state unchanged; checkTimeout moves state off loading
        // before calling this.
        loadImpl.release()
    }

    /**
     * Get one of the cache ad data, and do not clear the cache.
     */
    fun peekAd(): BaseAdMaterial? {
        // Here the show-policy result is only logged, in debug mode. The top ad is returned even
        // when blocked, unlike in pollAds and availableCount.
        trimExpired()
        if (!isImpressionAllowed(false) && ArmadaManager.debugEnabled) {
            ArmadaLog.errorFromSource(sourceInfo,
                    "meet impression limitation, cannot peek now")
        }
        sortCache()
        return cachedAds.peek()
    }

    /**
     * Clean up the cache of SDK ad list data
     */
    fun clearCache() {
        // loadImpl.prepare runs before the cached materials are destroyed and removed.
        loadImpl.prepare()
        for (adMaterial in cachedAds) {
            adMaterial.destroy()
        }

        cachedAds.clear()
    }

    fun notifyBidLoss() {
        // In NET_FIRST_IF_LAST_BID_FAILED mode this makes the next round ask for targetCount in
        // full.
        bidState = BID_FAILED
        if (ArmadaManager.debugEnabled) {
            ArmadaLog.debugFromSource(sourceInfo, "notifyBidLoss $loaderKey")
        }
    }

    fun notifyBidWin() {
        bidState = BID_SUCCEED
        if (ArmadaManager.debugEnabled) {
            ArmadaLog.debugFromSource(sourceInfo, "notifyBidWin $loaderKey")
        }
    }

    fun setListener(newListener: Listener) {
        // Posted so that listener is written on the looper thread, where the calls posted by
        // onLoadResult read it.
        obtainHandler().post {
            listener = newListener
        }
    }

    fun onCountChanged(count: Int) {

    }

    fun onPriceChanged(ecpm: Double) {

    }

    fun onTimeChanged(timeStamp: Long) {

    }

    fun onExtraChanged(extraData: Map<String, Any?>?) {

    }

    private fun describe(): String {
        return adType.typeName + "(" + placement + ")(count=" + cachedAds.size +
                ")"
    }

    private fun sortCache() {
        if (cachedAds.size > 1) {
            // The queue is reordered in place, so materials added meanwhile stay in it. Example:
            // two ads at ecpm 2.0 loaded at times 100 and 200 come out with the one loaded at 200
            // first.
            val sorted = cachedAds.sortedWith(
            Comparator { o1, o2 ->
                var res = java.lang.Double.compare(o2.ecpm, o1.ecpm)

                // If equal bid, the latecomers take precedence
                if (res == 0) {
                    res = java.lang.Long.compare(o2.loadTime, o1.loadTime)
                }
                res
            }
            )
            // Each ad is removed and appended again in sorted order, so after the loop the sorted
            // ads sit in that order. The remove check skips any ad another thread took out
            // meanwhile.
            for (adData in sorted) {
                if (cachedAds.remove(adData)) cachedAds.add(adData)
            }
        }
    }

    /**
     * Expired materials are destroyed and dropped first.
     */
    private fun trimExpired() {
        val expiredAdData = ArrayList<BaseAdMaterial>()
        for (adData in cachedAds) {
            if (adData.isExpired) {
                adData.destroy()
                expiredAdData.add(adData)
            }
        }
        cachedAds.removeAll(expiredAdData)

        // loadImpl.retryCount is the cache cap here. Example: a cap of 2 with four ads left after
        // expiry: the ads are sorted, and the two with the lowest ecpm are destroyed and removed.
        if (cachedAds.size > loadImpl.retryCount) {
            if (ArmadaManager.debugEnabled) {
                ArmadaLog.debugFromSource(sourceInfo, describe() + " exceeding the max cache size, "
                        + "reduce to " + loadImpl.retryCount)
            }
            sortCache()
            for (adData in cachedAds.drop(loadImpl.retryCount)) {
                if (cachedAds.remove(adData)) adData.destroy()
            }
        }
    }

    private val policyParams: Map<String, Any>
        get() {
            val res: MutableMap<String, Any> = LinkedHashMap()
            ArmadaManager.policy?.policies
            return res
        }

    /**
     * duration is the time since startTime, which onPostExecute set just before posting
     * MSG_AD_REQUEST. It therefore measures the wait until doStartLoading runs on the looper. The
     * "s" key carries this round's search id.
     */
    private fun buildRequestParams(): HashMap<String, Any?> {
        val params = HashMap<String, Any?>()
        params["ad_space"] = sourceInfo.index
        params["placement_id"] = placementId ?: ""
        params["ad_type"] = adType.typeName
        params["duration"] = SystemClock.elapsedRealtime() - startTime
        params["s"] = getSearchId()

        return params
    }

    /**
     * Open for subclasses. The search id is set as loadImpl's extra and the config placement is
     * attached before loadAd, so the load carries this round's id.
     */
    open fun fetch(context: Context, count: Int, autoCache: Boolean) {
        loadImpl.setExtra(getSearchId())
        loadImpl.attachPlacement(sourceInfo.placement)
        loadImpl.loadAd(context, count, autoCache,
                ArmadaManager.getInstance().getExtras(sourceInfo.index))
    }

    /**
     * 检查广告请求参数，通过后开始加载广告
     *
     * @param requestType   请求的类型
     * @param autoCache     是否自动缓存已经请求到的广告
     * @param requestExtras 特殊的额外参数的
     * @param policyExtras  策略相关的额外参数
     */
    fun requestAds(context: Context, requestType: MaterialRequestType,
            autoCache: Boolean, requestExtras: Map<String, Any?>?,
            policyExtras: Map<String, Any?>?) {
        // Trimming expired ad data
        trimExpired()
        fetching = false
        // The policy checks run on ExecutorHolder's executor, off the calling thread.
        // onPostExecute then continues on the main thread, as AsyncTask does.
        CheckAndRequestTask(requestType, autoCache, requestExtras, policyExtras)
                .executeOnExecutor(ExecutorHolder.getExecutor())
    }

    fun pollAds(context: Context, count: Int, detection: AdPlayer): List<BaseAdMaterial> {
        val cacheList: MutableList<BaseAdMaterial> = ArrayList()
        trimExpired()

        // Unlike peekAd, a blocked show check here returns an empty list instead of only logging.
        if (!isImpressionAllowed(false, true)) {
            if (ArmadaManager.debugEnabled) {
                ArmadaLog.errorFromSource(sourceInfo, "meet impression " +
                        "limitation, cannot fetch now")
            }
            return cacheList
        }

        sortCache()
        var realCount = count
        // Example: a count of 3 with two ads cached polls twice.
        if (realCount > cachedAds.size) {
            realCount = cachedAds.size
        }
        // Each polled ad the player can play is handed out; any other goes back at the tail.
        // realCount is at most the cache size.
        if (realCount > 0) {
            // When realCount equals the cache size, each ad is polled exactly once, because
            // rejected ads are appended behind the originals. When it is smaller, rejected ads go
            // behind the rest and are not polled again in this call.
            for (i in 0 until realCount) {
                val adData = cachedAds.poll()
                if (adData != null) {
                    if (detection.canPlay(adData)) {
                        cacheList.add(adData)
                    } else {
                        cachedAds.add(adData)
                    }
                }
            }
        }

        // Need to reload the ads automatically
        if (autoRefill && state != loadingState && !cacheList.isEmpty()) {
            if (ArmadaManager.debugEnabled) {
                ArmadaLog.infoFromSource(sourceInfo, "$loaderKey auto-refill after fetching")
            }
            // An RF round marks auto_refill true in doStartLoading and reuses the last
            // policyExtras. It passes no requestExtras and does not cache automatically.
            requestAds(context, MaterialRequestType.RF, false, null, extraData)
        }
        return cacheList
    }

    /**
     * Called by onAdLoaded, onAdFailed and checkTimeout before onLoadResult, so startTime still
     * holds the round start and duration covers the whole load.
     */
    private fun reportLoadInfo(errorCode: Int, requestCount: Int, fillCount: Int,
        errorMsg: String) {
        AdRequestTracker.fillResult(loadImpl.adRequestState, fillCount, errorCode, errorMsg)
        val settings = ArmadaManager.settings
        if (settings != null && settings.isReportEnabled) {
            val statsInfo: MutableMap<String, Any?> = HashMap()
            statsInfo["adspace"] = sourceInfo.index
            statsInfo["placement"] = placementId ?: ""
            statsInfo["duration"] = SystemClock.elapsedRealtime() - startTime
            statsInfo["request_count"] = requestCount
            statsInfo["fill_count"] = fillCount
            statsInfo["error_code"] = errorCode

            // The Fill event with its 30-minute window is recorded only when reporting is enabled.
            ArmadaManager.policy?.recordEvent(PolicyEvent.Fill, sourceInfo.index,
                    adType.typeName, placement ?: "", TimeUnit.MINUTES.toMillis(30))

            ArmadaManager.eventListener?.trackEvent("/RAINBOW/AD_LOAD_INFO", statsInfo)
        }
        // A round without fill is recorded for the no-fill limit. The one that reaches noFillCount
        // within a day carries the window that forbids requests; hours are converted to
        // milliseconds for it. Example: noFillHours 2 gives 7,200,000.
        if (fillCount == 0 && noFillCount > 0) {
            ArmadaManager.policy?.let {
                // Example: noFillCount 3 with two NoFill events counted gives 2 + 1 >= 3, so this
                // event carries the noFillHours window. With only one counted, it is recorded with
                // 0.
                val reached = it.getEventValue(PolicyEvent.NoFill, sourceInfo.index,
                    adType.typeName, placementId ?: "") + 1 >= noFillCount
                it.recordEvent(
                    PolicyEvent.NoFill, sourceInfo.index, adType.typeName, placementId ?: "",
                    if (reached) TimeUnit.HOURS.toMillis(noFillHours.toLong()) else 0L
                )
            }
        }
        // startTime is reset in onLoadResult, after the load time is recorded. Durations are
        // measured from the start of a round in elapsedRealtime.
    }

    /**
     * Runs on the looper for MSG_AD_REQUEST. count is the field set in onPostExecute, so
     * reportSspInfo, the params and fetch all use the same number.
     */
    private fun doStartLoading(autoCache: Boolean, autoRefill: Boolean) {
        reportSspInfo(count)
        AdRequestTracker.recordRequest(loadImpl.maxAttempts, placement)
        if (ArmadaManager.debugEnabled) {
            ArmadaLog.warnFromSource(sourceInfo, "${loaderKey} start loading, requestMode=${loadImpl.requestMode}")
        }
        placement?.let {
            ArmadaManager.remoteConfig?.recordRequestTime(it, TimeUtils.getTimeMillis())
        }
        val params = buildRequestParams()
        params["count"] = count
        params["auto_refill"] = autoRefill

        // measure_create_policy_data is the milliseconds spent building policyParams.
        val starPolicyTime: Long = System.currentTimeMillis()
        val loadPolicyParams: Map<String, Any> = policyParams

        params.putAll(loadPolicyParams)
        val endPolicyTime: Long = System.currentTimeMillis()
        params["measure_create_policy_data"] = endPolicyTime - starPolicyTime

        ArmadaManager.eventListener?.trackEvent("/HDS/AD_REQUEST", params)
        // fetch gets a LoaderContext that wraps the host context, not the host context itself.
        fetch(createContext(), count, autoCache)
        if (isReady) {
            // The delay is loadImpl.loadTime in milliseconds. When it fires, checkTimeout fails
            // the round if the round is still loading.
            obtainHandler().sendRefillDelayed(refillDelay)
        }
        ArmadaManager.policy?.logEvent(PolicyEvent.Request, adType.adConfig.name, adType.typeName, sourceInfo.index, placement ?: "")
    }

    protected val sspId: Int
        get() {
            return loadImpl.maxAttempts
        }

    val refillDelay: Long
        get() {
            return loadImpl.loadTime
        }

    /**
     * Sets adn to the round's count. extraData is attached only when the last round had
     * policyExtras, and the info is then queued with addInBuffer.
     */
    private fun reportSspInfo(adn: Int) {
        val sspInfo = SSPInfo(1,
                sourceInfo.index,
                sspId,
                getSearchId() ?: "",
                placement ?: "",
                requestTag,
                null)

        sspInfo.adn = adn
        if (extraData != null) {
            @Suppress("UNCHECKED_CAST")
            sspInfo.sspExtraData = extraData as Map<String, Any>?
        }
        sspInfo.addInBuffer()
    }

    /**
     * Report the results of a loading to the platform backend
     *
     * @param isSucceed true if succeed
     */
    private fun onLoadResult(isSucceed: Boolean) {
        // Records the time since startTime as the load time, then resets startTime to 0. Removing
        // the pending timeout means this finished round is not also ended by checkTimeout.
        CacheStateRecorder.setLoadTime(sourceInfo.index, adType.typeName, placement ?: "", SystemClock.elapsedRealtime() - startTime)
        startTime = 0
        obtainHandler().removeMessages(MSG_LOAD_TIMEOUT)
        if (isSucceed) {
            // Both STATE_LOADED and STATE_IDLE allow the next round to start.
            state = STATE_LOADED
            // The listener is called through the handler, on looper, not on the caller's thread.
            obtainHandler().post { listener?.onLoadFinished() }
            if (ArmadaManager.debugEnabled) {
                ArmadaLog.warnFromSource(sourceInfo, "$loaderKey loading finished")
            }
        } else {
            state = STATE_IDLE
            obtainHandler().post { listener?.onLoadFailed() }
            if (ArmadaManager.debugEnabled) {
                ArmadaLog.errorFromSource(sourceInfo, "$loaderKey loading failed")
            }
        }
    }

    private fun checkTimeout() {
        // Order matters: the -2001 report comes first, then onLoadResult moves state off loading.
        // A late onAdLoaded or onAdFailed is then dropped by its state check. Only after that is
        // loadImpl released.
        if (state == loadingState) {
            reportLoadInfo(-2001,requestCount, 0,"CODE_TIMEOUT")

            // Loading...Wait...
            onLoadResult(false)
            stopLoading()
        }
    }

    fun setFetching(fetching: Boolean) {
        this.fetching = fetching
    }

    /**
     * Whether this id and placement belong to this loader
     */
    fun matchesPlacement(loaderId: String, placement: String?): Boolean {
        val loader: AdLoader = adType
        return if (loader.typeName != loaderId) {
            false
        } else if (!loader.isEnabled) {
            // The platform was disabled
            true
        } else placement?.let { it == this.placement } ?: false
    }

    fun setBiddingEnabled(bidding: Boolean) {
        biddingEnabled = bidding
    }

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    fun setAutoRefill(autoRefill: Boolean) {
        this.autoRefill = autoRefill
    }

    /**
     * Writes priority into configId on each material cached now; materials loaded later are not
     * touched.
     */
    fun setAdPriority(priority: Int) {
        cachedAds.forEach { adData -> adData.configId = priority }
    }

    fun setPriority(priority: Int) {
        this.priority = priority
    }

    /**
     * Takes effect at the next isImpressionAllowed call. The intervals only travel in that call's
     * params to the policy manager.
     */
    fun setImpressionLimit(impressionInterval: Int, impressionTimes: Int) {
        this.impressionInterval = impressionInterval
        this.impressionTimes = impressionTimes
    }

    fun setNoFillLimit(noFillCount: Int, noFillHours: Int) {
        this.noFillCount = noFillCount
        this.noFillHours = noFillHours
    }

    fun setRequestTag(requestTag: String?) {
        this.requestTag = requestTag
    }

    fun setClickLimit(clickInterval: Int, clickTimes: Int) {
        this.clickInterval = clickInterval
        this.clickTimes = clickTimes
    }

    /**
     * Impression policy, including impression frequency limit, interval limit.
     */
    private fun isImpressionAllowed(syncLoad: Boolean, syncFetching: Boolean = false): Boolean {
        val params = HashMap<String, Any?>()
        params["ad_type"] = adType.typeName
        params["platform"] = adType.adConfig.name
        params["placement"] = placement ?: ""

        val policyManager = ArmadaManager.policy
        // A policy manager is present: check the placement limits
        if (policyManager != null) {
            params["has_control"] = true

            val tag = "POLICY_REQUEST_CHECK"
            // The limits go into params so the policy manager sees them. This method itself
            // enforces only the two times caps below.
            params["lmt_pid_impression_times"] = impressionTimes
            params["lmt_pid_impression_interval"] = impressionInterval
            params["lmt_pid_click_times"] = clickTimes
            params["lmt_pid_click_interval"] = clickInterval

            val platform = adType
            val placementId = placement ?: ""
            System.currentTimeMillis()

            // A load check uses the request policy, while peek and poll checks use the show policy.
            var allowed = if (syncLoad) {
                policyManager.checkRequestPolicy(adType.adConfig.name, sourceInfo.index, platform.typeName, placementId, params)
            } else {
                policyManager.checkShowPolicy(adType.adConfig.name, sourceInfo.index, platform.typeName, placementId, params)
            }

            // impression times: the placement's daily cap
            if (impressionTimes > 0 && policyManager.getEventValue(PolicyEvent.Impression, sourceInfo.index,
                    platform.typeName, placementId) >= impressionTimes) {
                // Example: impressionTimes 5 with 5 impressions counted blocks the request with
                // pid_impression_limit.
                params["policy_reason"] = "pid_impression_limit"
                allowed = false
            }

            // click times: the placement's daily click cap
            if (clickTimes > 0 && policyManager.getEventValue(PolicyEvent.Click, sourceInfo.index,
                    platform.typeName, placementId) >= clickTimes) {
                // Checked after the impression cap, so when both caps are hit the reason left in
                // params is pid_click_limit.
                params["policy_reason"] = "pid_click_limit"
                allowed = false
            }

            if (syncLoad) {
                params["allow"] = allowed
                // TAG: Checked loading request policies
                ArmadaManager.eventListener?.trackEvent(tag, params)
            }
            return allowed
        } else {
            // Cannot found policies of the platform / placement
            if (syncLoad) {
                // With no policy manager, every check passes.
                params["allow"] = true
                params["has_control"] = false
                // TAG: Checked loading request policies
                ArmadaManager.eventListener?.trackEvent("POLICY_REQUEST_CHECK", params)
            }
            return true
        }
        return true
    }

    /** Config version and id of the ad config this loader was built from. */
    var configVersion: Int = 0
    var configId: String? = null

    // Cache size per load round (the config's cache_count); targetCount of the loaders.
    protected var cacheLimit = 1
        private set
    // Preset price (eCPM) of this placement, stamped on materials that carry none.
    private var presetPrice = -1.0
    // Request cap: at most requestLimit loads per requestInterval minutes.
    private var requestInterval = 0
    private var requestLimit = 0
    private val requestTimes = ArrayList<Long>()

    fun setCacheCount(count: Int) {
        cacheLimit = count
    }

    /**
     * onAdLoaded stamps this price only on materials whose presetEcpm is below 0, and only when
     * the price itself is 0 or more.
     */
    fun setPrice(price: Double) {
        presetPrice = price
    }

    fun setRequestLimit(interval: Int, limit: Int) {
        requestInterval = interval
        requestLimit = limit
    }

    /** False while the request cap is reached; a load that goes out is counted. */
    @Synchronized
    private fun takeRequestSlot(): Boolean {
        // Zero or less in either setting turns the cap off. Example: with a limit of 3 and an
        // interval of 10, loads at minutes 0, 2 and 5 fill the window. A try at minute 8 is
        // refused and not recorded. A try at minute 10 drops the minute-0 entry (age 10 >= 10) and
        // is let through.
        if (requestLimit <= 0 || requestInterval <= 0) return true
        val now = System.currentTimeMillis()
        requestTimes.removeAll { now - it >= TimeUnit.MINUTES.toMillis(requestInterval.toLong()) }
        if (requestTimes.size >= requestLimit) return false
        requestTimes.add(now)
        return true
    }

    fun clearListener() {
        // Posted, like setListener, so the write happens on the looper thread.
        obtainHandler().post { listener = null }
    }

    /** The loader leaves its groups: stops loading, drops its cache and its listener. */
    fun destroy() {
        // The listener clear is queued first, then loadImpl is released and the cached materials
        // are destroyed.
        clearListener()
        stopLoading()
        clearCache()
    }

    /** The network's answer to the load started in doStartLoading: the materials it built. */
    override fun onAdLoaded(materials: List<BaseAdMaterial>) {
        // Posted to the looper, so cache writes and state checks share a thread with the timeout.
        // A batch that arrives after the round ended, for example after checkTimeout, is dropped
        // and its materials are not cached.
        obtainHandler().post {
            if (state != loadingState) return@post
            for (material in materials) {
                // loadTime breaks ecpm ties in sortCache, so a later batch sorts ahead of an
                // earlier one at the same price.
                material.loadTime = TimeUtils.getTimeMillis()
                material.requestType = requestType
                // Example: a presetEcpm of -1 with presetPrice 1.5 becomes 1.5; a material with
                // presetEcpm 0 keeps 0.
                if (material.presetEcpm < 0 && presetPrice >= 0) material.presetEcpm = presetPrice
                cachedAds.add(material)
            }
            loadCount += materials.size
            reportLoadInfo(0, requestCount, materials.size, "")
            // An empty list fails the round. Its fill of 0 is reported and counts toward the
            // no-fill limit.
            onLoadResult(materials.isNotEmpty())
        }
    }

    /** The network had no ad (or failed): the round ends. */
    override fun onAdFailed(errorCode: Int, message: String?) {
        // Dropped when the round already ended, like onAdLoaded. Otherwise the round fails with
        // the network's code, and a null message is reported as an empty string.
        obtainHandler().post {
            if (state != loadingState) return@post
            reportLoadInfo(errorCode, requestCount, 0, message ?: "")
            onLoadResult(false)
        }
    }

    /**
     * Only this loader's biddingEnabled decides the mode. topPrice goes through peekAd, so
     * comparing also trims and sorts both caches.
     */
    override fun compareTo(other: AdCacheLoader): Int {
        return if (biddingEnabled) {
            // Compare with price first

            val difference = topPrice - other.topPrice

            // Example with bidding on: topPrice 3.0 against 2.5 gives a difference of 0.5 and
            // returns -1, so this loader sorts first. Equal prices fall back to priority, with the
            // lower value first.
            when {
                difference > 0 -> return -1
                difference < 0 -> return 1
                else -> return priority - other.priority
            }
        } else {
            // Compare with priority independently
            priority - other.priority
        }
    }

    private fun createContext(): Context {
        val context = ArmadaManager.hostContext
        return LoaderContext(context)
    }

    /**
     * Bound to loader.looper. MSG_AD_REQUEST starts a load with the two flags from its bundle,
     * where a missing bundle or key reads as false, and MSG_LOAD_TIMEOUT runs checkTimeout.
     */
    class CacheHandler(private val loader: AdCacheLoader) : Handler(loader.looper) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                MSG_AD_REQUEST -> {
                    val data = msg.data

                    val autoCache = data?.run {
                        getBoolean(EXTRA_AUTO_CACHE, false)
                    } ?: false
                    val autoRefill = data?.run {
                        getBoolean(EXTRA_AUTO_REFILL, false)
                    } ?: false
                    loader.doStartLoading(autoCache, autoRefill)
                }

                MSG_LOAD_TIMEOUT -> loader.checkTimeout()
                else -> { }
            }
        }

        fun sendCacheRequest(autoCache: Boolean, autoRefill: Boolean) {
            val message = Message()
            message.what = MSG_AD_REQUEST
            val data = Bundle()
            data.putBoolean(EXTRA_AUTO_CACHE, autoCache)
            data.putBoolean(EXTRA_AUTO_REFILL, autoRefill)
            message.data = data
            sendMessage(message)
        }

        /**
         * Queues MSG_LOAD_TIMEOUT after timeoutMills milliseconds; onLoadResult and the next
         * round's onPostExecute remove it.
         */
        fun sendRefillDelayed(timeoutMills: Long) {
            sendEmptyMessageDelayed(MSG_LOAD_TIMEOUT, timeoutMills)
        }
    }

    /**
     * onLoadFinished also comes when no load was needed because the computed count was 0 or less.
     */
    interface Listener {
        fun onLoadFinished()
        fun onLoadFailed()
    }

    /**
     * Holds one request's arguments. doInBackground runs the checks off the main thread, and
     * onPostExecute, on the main thread, starts the round or fails it.
     */
    private inner class CheckAndRequestTask(private val requestType: MaterialRequestType,
            private val autoCache: Boolean,
            private val requestExtras: Map<String, Any?>?,
            private val policyExtras: Map<String, Any?>?) : AsyncTask<Any?, Any?, Boolean?>() {

        override fun doInBackground(vararg params: Any?): Boolean {
            val adapter = loadImpl.adUnit.adConfig
            val isNoFillBlocked: Boolean = checkNoFillPolicy()
            if (isNoFillBlocked && ArmadaManager.eventListener != null) {
                val statsInfo: MutableMap<String, Any?> = HashMap()
                statsInfo["ad_space"] = sourceInfo.index
                if (placement != null) {
                    statsInfo["placement"] = placement
                }
                statsInfo["ad_type"] = adType.typeName

                ArmadaManager.eventListener?.trackError(
                        "AD_REQUEST_FORBID_NO_FILL", statsInfo)
            }

            // takeRequestSlot is called last and only when both earlier checks pass, so refused
            // requests use no slot. The slot is taken before the adapter check below.
            val isAllow = (isImpressionAllowed(true)
                    && !isNoFillBlocked && takeRequestSlot())
            setFetching(!isAllow)

            var res = false
            // An adapter that is not initialized fails the round even when every policy allows it;
            // onPostExecute logs which of the two cases occurred.
            if (adapter.isInitialized && isAllow) {
                res = true
            }

            if (res) {
                // The two flags from checkRequestFrequency are only reported; they do not change
                // res.
                val requestCheckResult = DeviceUtils.checkRequestFrequency(adapter.name)
                val statsInfo: MutableMap<String, Any?> = HashMap()
                statsInfo["platform"] = adapter.name
                statsInfo["too_many_request"] = requestCheckResult.first
                statsInfo["too_rapid_request"] = requestCheckResult.second
                statsInfo["ad_space"] = sourceInfo.index
                if (placement != null) {
                    statsInfo["placement"] = placement
                }
                statsInfo["ad_type"] = adType.typeName

                ArmadaManager.eventListener?.trackEvent("RAPID_AD_REQUEST", statsInfo)
            }
            return res
        }

        override fun onPostExecute(success: Boolean?) {
            // doInBackground always returns a Boolean. On false, the round fails at once through
            // onLoadResult, which also posts onLoadFailed.
            if (success == false) {
                if (ArmadaManager.debugEnabled) {
                    if (loadImpl.adUnit.adConfig.isInitialized) {
                        ArmadaLog.errorFromSource(sourceInfo, "impression limitation "
                                + "occurs")
                    } else {
                        ArmadaLog.errorFromSource(sourceInfo, "platform [" +
                                loadImpl.adUnit.adConfig.name + "] was not " + "initialized")
                    }
                }

                onLoadResult(false)
            } else if (state != loadingState) {
                // Example: with targetCount 3 and one ad cached, CACHE_FIRST asks for 2 and
                // NET_FIRST_ANYWAY for 3. NET_FIRST_IF_LAST_BID_FAILED asks for 3 after a lost bid
                // and 2 otherwise.
                val count = when (loadImpl.requestMode) {
                    LoadImpl.RequestMode.CACHE_FIRST ->
                        targetCount - cachedAds.size
                    LoadImpl.RequestMode.NET_FIRST_ANYWAY ->
                        targetCount
                    LoadImpl.RequestMode.NET_FIRST_IF_LAST_BID_FAILED ->
                        if (bidState == BID_FAILED) {
                            targetCount
                        } else {
                            targetCount - cachedAds.size
                        }
                }

                if (count > 0) {
                    state = loadingState
                    requestCount = count
                    loadCount = 0
                    this@AdCacheLoader.count = count
                    // Pending timeout and request messages are removed so that only this round's
                    // MSG_AD_REQUEST runs.
                    obtainHandler().removeMessages(MSG_LOAD_TIMEOUT)
                    obtainHandler().removeMessages(MSG_AD_REQUEST)
                    this@AdCacheLoader.requestType = requestType

                    onExtraChanged(requestExtras)
                    extraData = policyExtras
                    onTimeChanged(System.currentTimeMillis())
                    // Set here, on the main thread, before the handler message, so
                    // buildRequestParams and reportLoadInfo measure from this point.
                    startTime = SystemClock.elapsedRealtime()
                    CacheStateRecorder.removeLoadTime(sourceInfo.index, adType.typeName, placement ?: "")

                    val adRequestState = AdRequestTracker.createRequestState(loadImpl.adUnit.adConfig.version, sourceInfo.index, loadImpl.maxAttempts, placement, adType.typeName, count)
                    loadImpl.setAdRequestStateMessage(adRequestState)

                    Log.i("MaterialLoader", "CheckAndRequestTask#onPostExecute: ${loadImpl.adUnit.typeName}")
                    // autoRefill is true only for RF rounds, such as the one pollAds starts.
                    obtainHandler().sendCacheRequest(autoCache, MaterialRequestType.RF == this@AdCacheLoader.requestType)
                } else {
                    // Nothing to load counts as success: state becomes STATE_LOADED and
                    // onLoadFinished is posted.
                    onLoadResult(true)
                }
            }
        }
    }

    private inner class LoaderContext(base: Context?) : ContextWrapper(base) {
        override fun registerReceiver(receiver: BroadcastReceiver?,
                filter: IntentFilter): Intent? {
            // An IllegalArgumentException from registration is printed and null is returned
            // instead of the exception being thrown.
            try {
                return baseContext.registerReceiver(receiver, filter)
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }
            return null
        }

        override fun unregisterReceiver(receiver: BroadcastReceiver) {
            try {
                baseContext.unregisterReceiver(receiver)
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }
        }

        override fun startActivity(intent: Intent) {
            // Starting activities goes through loadImpl, with the real base context.
            loadImpl.startActivity(super.getBaseContext(), intent)
        }

        override fun registerComponentCallbacks(callback: ComponentCallbacks) {
            // super.getApplicationContext reaches the real application context, because this
            // class's getApplicationContext returns the wrapper itself.
            super.getApplicationContext().registerComponentCallbacks(callback)
        }

        override fun unregisterComponentCallbacks(callback: ComponentCallbacks) {
            super.getApplicationContext().unregisterComponentCallbacks(callback)
        }

        override fun getApplicationContext(): Context {
            // Returning the wrapper means code that asks for the application context still goes
            // through these overrides.
            return this
        }
    }

    companion object {

        /** The loader is not loading  */
        private val STATE_IDLE = 0
        /** The loader is loading  */
        private val STATE_LOADING = 1
        /** The last loading finished successfully  */
        private val STATE_LOADED = 2

        /** Loading ad data timed out  */
        private val MSG_LOAD_TIMEOUT = 2

        /** Single background executor */
        private val EXECUTOR = Executors.newSingleThreadExecutor()

        private val EXTRA_AUTO_CACHE = "EXTRA_AUTO_CACHE"

        private val EXTRA_AUTO_REFILL = "EXTRA_AUTO_REFILL"

        /**
         * MSG_AD_REQUEST (1) and MSG_LOAD_TIMEOUT (2) are the two message kinds that CacheHandler
         * handles.
         */
        private val MSG_AD_REQUEST = 1

        /**
         * BID_SUCCEED and BID_FAILED are the values of bidState; 0 means no bid result yet.
         */
        private const val BID_SUCCEED = 1

        private const val BID_FAILED = 2
        /** Loading state  */
        val loadingState: Int
            get() = STATE_LOADING
    }
}
