/*
 * A singleton AdService that maps integer ad space ids to the fetchers that load and serve their
 * ads, and that runs every new request through a fixed series of checks before handing it to a
 * fetcher. The companion holds process-wide state: init stores the application context, settings
 * and policy store, while the event tracker, stats recorder and other hooks are public fields set
 * from outside. getAdSlot and getAdList return null until a host context exists, and registerSpace
 * must have run for a space before it can be served. Request outcomes are stored as error codes in
 * ErrorCodeRegistry, which destroySlot later reports in an AD_SHOULD_SHOW event.
 */
package com.gardavio.android.armada.sdk

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.text.format.Formatter
import com.gardavio.android.armada.api.AdErrorInfo
import com.gardavio.android.armada.api.AdLoader
import com.gardavio.android.armada.api.AdEventTracker
import com.gardavio.android.armada.api.AdService
import com.gardavio.android.armada.api.AdSettings
import com.gardavio.android.armada.api.AdStatsRecorder
import com.gardavio.android.armada.api.AdStateListener
import com.gardavio.android.armada.api.AdTracker
import com.gardavio.android.armada.api.AdValueListener
import com.gardavio.android.armada.api.AdVisibilityListener
import com.gardavio.android.armada.api.InterstitialAd
import com.gardavio.android.armada.api.MaterialErrorCode
import com.gardavio.android.armada.api.MaterialRequestType
import com.gardavio.android.armada.api.NativeAdData
import com.gardavio.android.armada.impl.AdErrorListener
import com.gardavio.android.armada.sdk.adunit.AdUnitInfo
import com.gardavio.android.armada.sdk.adunit.AdUnitRepository
import com.gardavio.android.armada.sdk.policy.PolicyManager
import com.gardavio.android.armada.sdk.switches.FeatureSwitch
import com.gardavio.android.armada.utility.ArmadaLog
import com.gardavio.android.armada.utility.DeviceUtils
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet

class ArmadaManager private constructor(): AdService {
    /**
     * Visibility listeners per ad space, read by activateSpace and deactivateSpace.
     */
    private val callbacks = HashMap<Int, AdVisibilityListener>()
    private val activeSpaces = CopyOnWriteArraySet<Int>()
    private val observers = HashSet<AdValueListener>()
    /**
     * Created on the first initSpace call, not when the manager is constructed.
     */
    private val flowHolder by lazy { AdCacheHandler() }

    companion object {
        @get:JvmName("instanceRef")
        val instance = ArmadaManager()

        @JvmStatic
        fun getInstance(): ArmadaManager = instance

        /**
         * isDebug, debugEnabled and isDebugEnabled all read logEnabled; sHostContext likewise
         * reads hostContext.
         */
        val isDebug: Boolean get() = logEnabled

        val debugEnabled: Boolean get() = logEnabled

        val isDebugEnabled: Boolean get() = logEnabled

        val sHostContext: Context? get() = hostContext

        @JvmField
        var hostContext: Context? = null

        @JvmField
        var appContext: Context? = null

        @JvmField
        var eventListener: AdEventTracker? = null

        @JvmField
        var remoteConfig: AdStatsRecorder? = null

        @JvmField
        var settings: AdSettings? = null

        @JvmField
        var placementAdapter: AdErrorListener? = null

        @JvmField
        var adUnitSource: AdUnitRepository? = null

        @JvmField
        var initialized = false

        @JvmField
        var policy: PolicyManager? = null

        @JvmField
        var enabled = true

        @JvmField
        var logEnabled = false

        /** Shows a native ad full-screen when it is taken as an interstitial (the host's screen). */
        val loaderProvider: AdErrorListener? get() = placementAdapter

        /**
         * Starts the SDK for the host app: contexts, settings, the policy store (daily caps) and the
         * activity monitor the show checks read. Ad spaces are then added with registerSpace.
         */
        @JvmStatic
        fun init(context: Context, settings: AdSettings?) {
            // The application context is stored so that the reference is not tied to an activity
            // passed in; hostContext and appContext both get this same object.
            val app = context.applicationContext ?: context
            hostContext = app
            appContext = app
            this.settings = settings
            // This is an identity comparison: calling init again with the same Application keeps
            // the existing PolicyManager, and a different context replaces it.
            if (policy?.context !== app) {
                policy = PolicyManager(app)
            }
            (app as? android.app.Application)?.let { ActivityMonitor.instance.register(it) }
            initialized = true
        }
    }

    /**
     * Binds an ad space to its fetcher and the ad networks (adapters) it may load from. A native
     * fetcher serves getAdList, an interstitial fetcher getAdSlot; any other fetcher only loads.
     */
    fun registerSpace(config: AdConfig, fetcher: AdGroupLoader, networks: Set<AdLoader>) {
        // The fetcher is configured before it is stored, so it is set up before any lookup can
        // find it. Registering the same index again replaces the entry in that fetcher's map but
        // leaves entries in the other maps.
        fetcher.setup(config, networks)
        when (fetcher) {
            is NativeAdFetcher -> cacheBySpace[config.index] = fetcher
            is InterstitialAdFetcher -> loaderBySpace[config.index] = fetcher
            else -> sourceBySpace[config.index] = fetcher
        }
    }

    /**
     * Another full-screen ad may show only when none of the SDK's ad screens is in front.
     */
    fun isSequenceAllowed(adType: AdLoader?): Boolean {
        // With no known foreground activity, another full-screen ad is allowed.
        val current = ActivityMonitor.instance.currentActivityName ?: return true
        return !AdActivityRegistry.instance.isAdActivity(current)
    }

    private var adConfig: PlaceholderReporter? = null

    private var adLoader: ActivityWatcher? = null

    private val extrasBySpace = HashMap<Int, Map<String, Any>?>()

    private val cacheBySpace = ConcurrentHashMap<Int, NativeAdFetcher>()

    private val loaderBySpace = ConcurrentHashMap<Int, InterstitialAdFetcher>()

    private val sourceBySpace = ConcurrentHashMap<Int, Any>()

    private val secondarySourceBySpace = ConcurrentHashMap<Int, Any>()

    private val fallbackBySpace = ConcurrentHashMap<Int, Any>()

    private fun findCache(adSpace: Int): NativeAdFetcher? {
        return if (cacheBySpace.containsKey(adSpace)) cacheBySpace.get(adSpace) else null
    }

    private fun findLoader(adSpace: Int): InterstitialAdFetcher? {
        return if (loaderBySpace.containsKey(adSpace)) loaderBySpace.get(adSpace) else null
    }

    fun getAdConfig(): PlaceholderReporter? = adConfig

    override fun getAdSlot(adSpace: Int): InterstitialAd? {
        // Returns null without a host context, when DeviceUtils.isWifiOrNonCellular reports false,
        // or when no interstitial fetcher is registered for the space.
        val context = ArmadaManager.hostContext ?: return null

        if (!DeviceUtils.isWifiOrNonCellular(context)) return null

        val material = findLoader(adSpace)?.run {
            val material = requestWithCallback(context)

            if (logEnabled) {
                ArmadaLog.infoFromSource(AdConfig(adSpace), "checkAndInit cache after ads fetched")
            }

            // The refill check runs after every retrieval, even when the material returned is
            // null.
            AutoCacheManager.getInstance().checkAndRefill(context, adSpace)

            material
        }

        return material
    }

    override fun getAdList(adSpace: Int): List<NativeAdData>? {
        val context = ArmadaManager.hostContext ?: return null

        if (!DeviceUtils.isWifiOrNonCellular(context)) {
            return null
        }

        val adList = findCache(adSpace)?.run {
            val adList = fetchNativeAds(context)

            if (logEnabled) {
                ArmadaLog.infoFromSource((sourceInfo), "checkAndInit cache after ads fetched")
            }

            AutoCacheManager.getInstance().checkAndRefill(context, adSpace)

            // The fetched ads are copied into a new list, so adding or removing items leaves the
            // fetcher's list untouched.
            val ads = ArrayList<NativeAdData>()
            ads.addAll(adList)
            ads
        }

        return adList
    }

    override fun loadSlot(adSpace: Int) {
        // Delegates to whichever source getAdSource selects for the space.
        getAdSource(adSpace)?.releaseRequest()
    }

    override fun isLoaded(adSpace: Int): Boolean {
        // This clears the recorded cache status as a side effect. destroySlot reads
        // CacheStateRecorder.getStatus before it calls this.
        CacheStateRecorder.removeStatus(adSpace)
        return getAdSource(adSpace)?.hasCache() ?: false
    }

    override fun isShowing(adSpace: Int): Boolean {
        // Without remoteConfig the stat is null, which TextUtils.isEmpty treats as empty, so the
        // result is false.
        return !TextUtils.isEmpty(remoteConfig?.getStringStat(adSpace))
    }

    fun clearLoader(adSpace: Int): Boolean {
        adLoader?.run {
            shouldShowAd(adSpace)
            throw NullPointerException()
        }

        return true
    }

    fun getAdSource(adSpace: Int): AdGroupLoader? {
        val cache = cacheBySpace.get(adSpace)
        val source = sourceBySpace.get(adSpace)
        val loader = loaderBySpace.get(adSpace)

        val secondarySource = secondarySourceBySpace.get(adSpace)
        val fallback = fallbackBySpace.get(adSpace)

        // fallback sources take precedence over the plain cache
        return when {
            // Only one entry wins: if space 5 was registered first with a NativeAdFetcher and
            // later with an InterstitialAdFetcher, both maps hold it and the interstitial loader
            // is returned.
            fallbackBySpace.containsKey(adSpace) -> fallback as AdGroupLoader?
            secondarySourceBySpace.containsKey(adSpace) -> secondarySource as AdGroupLoader?
            loaderBySpace.containsKey(adSpace) -> loader
            sourceBySpace.containsKey(adSpace) -> source as AdGroupLoader?
            cacheBySpace.containsKey(adSpace) -> cache
            else -> null
        }
    }

    fun getExtras(adSpace: Int): Map<String, Any>? {
        return extrasBySpace.get(adSpace)
    }

    fun getErrorCode(adSpace: Int): MaterialErrorCode {
        return ErrorCodeRegistry.instance.getErrorCode(adSpace)
    }

    fun getCacheStatus(adSpace: Int): Int {
        // Returns the registry's error count for the space, not a CacheStateRecorder status.
        return ErrorCodeRegistry.instance.getErrorCount(adSpace)
    }

    fun activateSpace(adSpace: Int) {
        // Only notifies the listener; activeSpaces is not changed here.
        val callback = callbacks[adSpace]
        callback?.onVisibilityChanged(true)
    }

    fun deactivateSpace(adSpace: Int) {
        val callback = callbacks[adSpace]
        callback?.onVisibilityChanged(false)
    }

    fun isActive(adSpace: Int): Boolean {
        return activeSpaces.contains(adSpace)
    }

    fun getRequestTimeout(adSpace: Int): Long {
        // Takes the larger of the two stats, so 3000 and 5000 give 5000; without remoteConfig the
        // timeout is 0.
        val statsRecorder = remoteConfig ?: return 0

        return Math.max(statsRecorder.getLongStat(adSpace), statsRecorder.getLongStatAlt(adSpace))
    }

    fun shouldFallback(adSpace: Int, fallback: Boolean): Boolean {
        // Without remoteConfig, the caller's value is ignored and the result is false; any stat
        // other than 2 or 3 returns the caller's value.
        val statsRecorder = remoteConfig ?: return false

        // 2 always disables the fallback, 3 always enables it
        return when (statsRecorder.getIntStat(adSpace)) {
            2 -> false
            3 -> true
            else -> fallback
        }
    }

    override fun getAdInfo(adSpace: Int): AdErrorInfo {
        return adUnitSource?.run {
            getAdUnit(adSpace)
            throw NullPointerException()
        } ?: AdUnitInfo()
    }

    fun notifyObservers(name: String, value: String) {
        observers.forEach {
            it.onValueReported(name, value)
        }
    }

    fun getActiveSpaces(): ArrayList<Int> {
        // Returns a new list, so callers can change it without affecting activeSpaces.
        val activeList = ArrayList<Int>()

        activeList.addAll(activeSpaces)
        return activeList
    }

    override fun destroySlot(adSpace: Int) {
        // Collects what is known about the space into one AD_SHOULD_SHOW event; placement, timing
        // and loader type are filled in only when the space has error code N and a cached ad.
        val errcode = ErrorCodeRegistry.instance.getErrorCode(adSpace)

        var cacheStatus = CacheStateRecorder.getStatus(adSpace).cacheStatus

        val loaded = isLoaded(adSpace)

        var loader = ""
        var placementId = "0"
        var requestTime = 0L

        // N takes this branch only together with a loaded cache, and N without a cache falls
        // through to the next check. If the source has no first ad, the defaults are reported:
        // empty loader, placement 0 and duration 0.
        if (errcode == MaterialErrorCode.N && loaded) {
            getAdSource(adSpace)?.run {
                getFirstAd()?.run {
                    // Inside this block, this is the ad's placement id string, which is copied
                    // into the outer placementId variable.
                    this.placementId?.run {
                        placementId = this
                    }

                    // Load time is looked up by space, loader type name and placement id, with
                    // empty strings standing in for missing values.
                    requestTime = CacheStateRecorder.getLoadTime(adSpace , adType?.typeName ?: "", this.placementId ?: "")

                    loader = adType?.run {
                        typeName
                    }?: ""
                }
            }
        } else if (cacheStatus == 0) {
            // A recorded status other than 0 is reported unchanged; only 0 is replaced by a status
            // derived from the error code, so error NT with status 0 becomes
            // CACHE_STATUS_FAIL_NO_REQUEST.
            cacheStatus = when(errcode){
                MaterialErrorCode.NF -> CacheStateRecorder.CacheStatus.CACHE_STATUS_FAIL_NO_FILL.cacheStatus
                MaterialErrorCode.CFG -> CacheStateRecorder.CacheStatus.CACHE_STATUS_NO_CONFIG.cacheStatus
                MaterialErrorCode.N,MaterialErrorCode.NT,MaterialErrorCode.MM -> CacheStateRecorder.CacheStatus.CACHE_STATUS_FAIL_NO_REQUEST.cacheStatus
                else -> CacheStateRecorder.CacheStatus.CACHE_STATUS_NONE.cacheStatus
            }
        }

        val eventTrackMap = HashMap<String,Any>()
        eventTrackMap["ad_space"] = adSpace
        eventTrackMap["cache_status"] = cacheStatus
        eventTrackMap["loader_type"] = loader
        eventTrackMap["placement_id"] = placementId
        eventTrackMap["request_duration"] = requestTime
        eventTrackMap["error_code"] = errcode.errorCode
        eventListener?.trackEvent("/HDS/AD_SHOULD_SHOW" , eventTrackMap)
    }

    fun initSpace(context: Context, adSpace: Int) {
        // Schedules caching for the space on the AdCacheHandler, creating the handler on first
        // use.
        flowHolder.scheduleCache(adSpace)
    }

    override fun setListener(adSpace: Int, callback: AdStateListener?) {
        // Starts an RT request with timeout 0, no extras and no adview-level data.
        request(adSpace, callback, 0L)
    }

    fun request(adSpace: Int, callback: AdStateListener?, timeout: Long, type: MaterialRequestType, extra: Map<String, Any>?) {
        request(adSpace, callback, timeout, type, extra, null)
    }

    fun request(adSpace: Int, callback: AdStateListener?, timeout: Long) {
        // Each shorter overload fills in defaults and forwards to the six-argument request.
        request(adSpace, callback, timeout, MaterialRequestType.RT, null)
    }

    /**
     * The checks run in a fixed order: network, FeatureSwitch, monetization strategy, low memory,
     * then source lookup. Each failing check stores its own error code (NT, MM, DMS, MM, TU),
     * fails the tracker with false and stops; only a found source receives the request.
     */
    fun request(adSpace: Int, callback: AdStateListener?, timeout: Long, type: MaterialRequestType, extra: Map<String, Any>?, adviewLevel: Map<String, Any>?) {
        val eventTrackMap = HashMap<String,Any>()
        eventTrackMap["ad_space"] = adSpace
        // The pre-request event is sent and the old error code cleared before any check, so both
        // happen even for requests that fail or throw below.
        eventListener?.trackEvent("/HDS/AD_PREQUEST" , eventTrackMap)

        ErrorCodeRegistry.instance.clearError(adSpace)

        // A new AdRequestTracker per request carries the caller's listener, request type and
        // extras to the source.
        val tracker = AdRequestTracker(adSpace)
        tracker.setListener(callback)
        tracker.requestType = type
        extra?.run {
            tracker.extras.putAll(this)
        }

        // AT and RF are rejected with an exception instead of an error code, after the event is
        // sent and the tracker is built.
        if (MaterialRequestType.AT == type || MaterialRequestType.RF == type) {
            throw IllegalArgumentException("invalid request type")
        }

        if (!DeviceUtils.isWifiOrNonCellular(ArmadaManager.hostContext)) {
            ErrorCodeRegistry.instance.setErrorCode(adSpace, MaterialErrorCode.NT)

            // The AdTracker registry entry is separate from the new request tracker. It gets the
            // failure time and reason, and it is reported only when settings enable event
            // reporting; null settings means no report.
            AdTracker.registry.getTracker(adSpace)?.run {
                errorTime = System.currentTimeMillis()
                errorReason = "no_network"
                if (settings?.isEventReportingEnabled == true) {
                    eventListener?.trackError(payload , toReportMap())
                }
            }
            tracker.onRequestFailed(false)
            return
        }

        // While the feature switch is on, requests fail with MM and the reason limit_memory
        // without any memory being read.
        if (FeatureSwitch.INSTANCE.isEnabled()) {
            ErrorCodeRegistry.instance.setErrorCode(adSpace, MaterialErrorCode.MM)
            tracker.onRequestFailed(false)
            AdTracker.registry.getTracker(adSpace)?.run {
                errorTime = System.currentTimeMillis()
                errorReason = "limit_memory"
                if (settings?.isEventReportingEnabled == true) {
                    eventListener?.trackError(payload, toReportMap())
                }
            }
            return
        }

        if (MonetizationStrategyConfig.isMonetizationStrategyDisabled()) {
            ErrorCodeRegistry.instance.setErrorCode(adSpace, MaterialErrorCode.DMS)
            tracker.onRequestFailed(false)
            AdTracker.registry.getTracker(adSpace)?.run {
                errorTime = System.currentTimeMillis()
                errorReason = "disable_monetization_strategy"
                if (settings?.isEventReportingEnabled == true) {
                    eventListener?.trackError(payload, toReportMap())
                }
            }
            return
        }

        // If the activity manager cannot be obtained, the memory event and the low-memory check
        // are both skipped.
        val manager: ActivityManager? = ArmadaManager.hostContext?.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
        if (manager != null) {
            val availMem = ActivityManager.MemoryInfo()
            manager.getMemoryInfo(availMem)
            // MemoryInfo.totalMem exists only from JELLY_BEAN, so the memory event is sent only
            // there, while the low-memory check below runs on all versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                val memoryTrackMap = HashMap<String,Any>()
                memoryTrackMap["avail_mem"] = Formatter.formatFileSize(ArmadaManager.hostContext , availMem.availMem)
                memoryTrackMap["total_mem"] = Formatter.formatFileSize(ArmadaManager.hostContext , availMem.totalMem)
                memoryTrackMap["low_mem"] = availMem.lowMemory
                eventListener?.trackEvent("AD_REQUEST_MEMORY" , memoryTrackMap)
            }
            // Unlike the earlier checks, this failure updates no AdTracker registry entry.
            if (availMem.lowMemory) {
                ErrorCodeRegistry.instance.setErrorCode(adSpace, MaterialErrorCode.MM)
                tracker.onRequestFailed(false)
                return
            }
        }

        val source = getAdSource(adSpace)
        if (source == null) {
            if (logEnabled) {
                ArmadaLog.errorFromSource(AdConfig(adSpace), "ad source cannot be found")
            }
            // The missing source is recorded as a tracker parameter alongside error code TU.
            tracker.putParam("AD_SOURCE_NOT_FOUND", true)
            ErrorCodeRegistry.instance.setErrorCode(adSpace, MaterialErrorCode.TU)
            tracker.onRequestFailed(false)
        } else {
            // adviewLevel is passed to the source even when it is null.
            source.setExtraData(adviewLevel)
            // The request is attached only when hostContext is set; otherwise this method makes no
            // further call to the listener.
            ArmadaManager.hostContext?.run {
                source.attachRequest(this, tracker, timeout)
            }
        }
    }
}
