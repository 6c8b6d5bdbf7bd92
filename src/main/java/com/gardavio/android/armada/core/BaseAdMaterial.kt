/*
 * Represents one loaded ad and reports each stage of its life as tracking events. It keeps the
 * ad's config, its strategy object and its load time, and works out the ad's price and expiry from
 * them. A host calls showAd, directly or through onResume, when the ad appears. That call either
 * sends the shown event at once or schedules a delayed impression event on a Handler; it also
 * records the show time in ShowTimeTracker and logs a policy impression. Private flags let each
 * report fire at most once per instance. startImpressionTracking registers an ImpressionObserver
 * with ActivityTracker, which saves a VImpression on each status change and reports it once
 * shouldCountImpression accepts a status; close marks it closed and destroy detaches it.
 */
package com.gardavio.android.armada.core

import android.os.Handler
import android.view.View
import com.gardavio.android.armada.api.AdLifecycle
import com.gardavio.android.armada.api.AdLoader
import com.gardavio.android.armada.api.AdTracker
import com.gardavio.android.armada.api.LoadCallback
import com.gardavio.android.armada.api.MaterialDismissListener
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.api.MaterialRequestType
import com.gardavio.android.armada.api.ShowCallback
import com.gardavio.android.armada.impl.AdEventListener
import com.gardavio.android.armada.impl.AdStrategy
import com.gardavio.android.armada.impl.SessionInfo
import com.gardavio.android.armada.sdk.ActivityMonitor
import com.gardavio.android.armada.sdk.AdConfig
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.sdk.MaterialNotifier
import com.gardavio.android.armada.sdk.impression.ActivityTracker
import com.gardavio.android.armada.sdk.impression.ImpressionReporter
import com.gardavio.android.armada.sdk.impression.ImpressionStore
import com.gardavio.android.armada.sdk.impression.VImpression
import com.gardavio.android.armada.sdk.policy.PolicyEvent
import com.gardavio.android.armada.utility.ArmadaLog
import com.gardavio.android.armada.utility.DeviceUtils
import com.gardavio.android.armada.utility.OMSession
import com.gardavio.android.armada.utility.SSPInfo
import com.gardavio.android.armada.utility.SSPInfoBuffer
import com.gardavio.android.armada.utility.TimeUtils
import com.gardavio.metis.listener.AdListener
import java.util.Observable
import java.util.Observer

/**
 * The init block hands this instance to materialImpl.setAdConfig, so the strategy holds a
 * reference to this material from construction onward.
 */
abstract class BaseAdMaterial(
    val sourceInfo: AdConfig,
    val materialImpl: AdStrategy,
    validDuration: Long,
    configId: Int
) : AdLifecycle, AdEventListener {

    var requestType: MaterialRequestType = MaterialRequestType.RT
    private val loaderId = ""
    var presetEcpm = -1.0

    /**
     * When blank, the id is created from sourceInfo.index on first read and then kept, so every
     * event and SSP record from this material carries the same id; the internal setter lets the
     * module assign one first.
     */
    var hdsEventId: String = ""
        get() {
            if (field.isBlank()) {
                field = DeviceUtils.createRequestId(sourceInfo.index)
            }
            return field
        }
        internal set

    init {
        materialImpl.setAdConfig(this)
    }

    /**
     * The private setter is used by cachedValidDuration, which overwrites a zero or negative value
     * with materialDuration.
     */
    var validDuration: Long = validDuration
        private set
    var configId: Int = configId

    var impressionObserver: ImpressionObserver? = null
    open var headBiddingTag: String? = null
    open val contentId: String? = null
    open val viewHash: Int = 0
    private var omSession: OMSession? = null
    /**
     * Once-only guards: each of these flags is set after its report, so repeated calls to the
     * matching method send nothing more.
     */
    private var impressionLogged = false
    private var showReported = false
    private var renderShowReported = false
    private var adShownReported = false
    private var adClosed = false
    open var loadTime: Long = 0
    private val extraParams: Map<String, Any>? = null
    val sspExtraData: Map<String, Any>? = null
    private var dismissListener: MaterialDismissListener? = null
    private var clickListener: LoadCallback? = null
    private var closeListener: ShowCallback? = null
    open var placementId: String? = null
    var adType: AdLoader? = null
    private var sessionReported = false
    /**
     * Set by the first showAd; destroy calls the config's sendEvent only while this is still
     * false.
     */
    private var policyNotified = false
    private var destroyed = false
    val loadingTask: AdListener? = null
    var placement: String? = null
    private var immediateShow = false
    /**
     * Stamped only at the first showAd and reused as the pending tracker's impression time and as
     * hds_event_time, so later shows don't move it.
     */
    private var firstShowTime: Long = 0

    var isBackupGroup = false
    var groupCount = 0
    var groupIndex = 0
    private val loaderCount = 0
    private val loaderIndex = 0

    val implEcpm: Double
        get() = materialImpl.minPrice

    protected val materialDuration: Long
        get() = materialImpl.timeoutMillis

    open val adSpace: Int
        get() = sourceInfo.index

    open val maxPieces: Int
        get() = materialImpl.maxPieces

    open val sourceType: Int
        get() = materialImpl.priority

    /**
     * Prefers the strategy's price when it is positive; e.g. minPrice 0.0 with presetEcpm 1.5
     * gives 1.5, and both left at their defaults gives -1.0.
     */
    private val bidEcpm: Double
        get() = if (implEcpm > 0.0) implEcpm else presetEcpm

    open val ecpm: Double
        get() = bidEcpm

    /**
     * A fresh map on each read holding only ad_space; most reports send it as a second event after
     * the fuller buildParams one.
     */
    private val simpleParams: HashMap<String, Any>
        get() = HashMap<String, Any>().apply {
            put("ad_space", sourceInfo.index)
        }

    // Falls back to the material's own duration when none was configured.
    val cachedValidDuration: Long
        get() {
            if (validDuration <= 0) {
                validDuration = materialDuration
            }
            return validDuration
        }

    /**
     * A positive strategy delay takes the place of the valid duration; e.g. a duration of 30000 ms
     * with a load 12000 ms ago leaves 18000, and any time past the duration is clamped to 0.
     */
    val remainingTime: Long
        get() {
            val duration = if (materialImpl.delay > 0) materialImpl.delay else cachedValidDuration
            val remain = duration - (TimeUtils.getTimeMillis() - loadTime)
            return if (remain >= 0) remain else 0
        }

    /** The hosts' check before a show: true once the ad is destroyed or expired (then it is replaced). */
    override fun isReady(): Boolean {
        return destroyed || isExpired()
    }

    /** What kind of ad this is for showing it (MaterialType); the subclasses say. */
    open fun materialType(): Int = MaterialType.NATIVE

    override fun isExpired(): Boolean {
        // True once the time since loadTime exceeds the valid duration, and also whenever the
        // strategy's preload flag is on, whatever the ad's age.
        return TimeUtils.getTimeMillis() - loadTime > cachedValidDuration || materialImpl.isPreloadEnabled
    }

    /**
     * Used for immediate shows: it sends HDS_AD_SHOWN with the full params, adding bidEcpm and
     * headBiddingTag only when a tag is set, then a second copy holding just ad_space.
     */
    private fun reportAdShown() {
        if (!adShownReported) {
            ArmadaManager.eventListener?.let {
                it.trackEvent(HDS_AD_SHOWN, buildParams().apply {
                    if (!headBiddingTag.isNullOrEmpty()) {
                        put("bidEcpm", bidEcpm)
                        put("headBiddingTag", headBiddingTag ?: "")
                    }
                })
            }
            ArmadaManager.eventListener?.trackEvent(HDS_AD_SHOWN, simpleParams)
            adShownReported = true
        }
    }

    private fun reportAdClose() {
        if (!adClosed) {
            ArmadaManager.eventListener?.trackEvent(EVENT_AD_CLOSE, buildParams())
            ArmadaManager.eventListener?.trackEvent(EVENT_AD_CLOSE, simpleParams)
            adClosed = true
        }
    }

    /**
     * Builds a fresh map of ad_space, placement id and loader type name, using empty strings for
     * missing values so the map never holds null.
     */
    private fun buildParams(): HashMap<String, Any> {
        return HashMap<String, Any>().apply {
            put("ad_space", sourceInfo.index)
            put("placement_id", placementId ?: "")
            put("ad_type", adType?.typeName ?: "")
        }
    }

    /**
     * Clears the app callbacks so late network events reach no one, and marks the material
     * destroyed so onAdClicked and close return early. It then detaches the impression observer
     * and finishes the OM session. If the ad was never shown, it calls the config's sendEvent for
     * the placement; showAd would otherwise have called sendErrorEvent.
     */
    override fun destroy() {
        loadingTask?.release()
        clickListener = null
        closeListener = null
        dismissListener = null
        destroyed = true
        materialImpl.onStart()

        impressionObserver?.let {
            ActivityTracker.instance.deleteObserver(it)
            impressionObserver = null
        }
        omSession?.finish()
        if (!policyNotified) {
            placementId?.let {
                ArmadaManager.getInstance().getAdConfig()?.sendEvent(adSpace, it, hdsEventId)
            }
        }
    }

    /**
     * Refreshes the stored impression with the tracker's current status; does nothing before
     * startImpressionTracking or after the observer has reported and cleared itself.
     */
    protected fun reportValidImpression() {
        val observer = impressionObserver
        if (observer != null) {
            VImpression.ImpressionUpdater
                .applyStatus(observer.impression, ActivityTracker.instance.status, viewHash)
            ImpressionStore.instance.save(observer.impression)
            if (ActivityTracker.isEnabled) {
                ArmadaLog.debugWithTag(ActivityTracker.tag,
                    "Obtain view hash is $viewHash, ValidImpression: ${observer.impression}")
            }
        }
    }

    /**
     * Callable wrappers that let the listener call be posted as a task; they read the listener
     * when they run, so a listener cleared by destroy in the meantime is skipped.
     */
    class DismissCallback(val ad: BaseAdMaterial) : () -> Unit {
        override fun invoke() {
            ad.dismissListener?.onClickResult()
        }
    }

    class ClickCallback(val ad: BaseAdMaterial) : () -> Unit {
        override fun invoke() {
            ad.clickListener?.onLoadResult()
        }
    }

    /**
     * An inner class, so it can read and clear the outer impressionObserver field; its constructor
     * builds and saves the VImpression from the tracker's current state and registers itself with
     * ActivityTracker.
     */
    inner class ImpressionObserver(maxPieces: Int) : Observer {

        val impression: VImpression

        init {
            val status = ActivityTracker.instance.status
            impression = VImpression()
            impression.materialType = maxPieces
            VImpression.ImpressionUpdater.applyStatus(impression, status, viewHash)
            VImpression.ImpressionUpdater.applySspInfo(impression, buildSspInfo(3))
            VImpression.ImpressionUpdater.applyPlacement(impression,
                ActivityTracker.instance.activityName,
                ActivityTracker.instance.sessionCount,
                ActivityTracker.instance.startTime)
            if (ActivityTracker.isEnabled) {
                ArmadaLog.debugWithTag(
                    ActivityTracker.tag,
                    "Create ValidImpression Status: $status   ValidImpression: $impression"
                )
            }
            ImpressionStore.instance.save(impression)
            ActivityTracker.instance.addObserver(this)
        }

        /**
         * Returns early once the outer field is null, i.e. after destroy or after this observer
         * has already reported. Each status notification updates and saves the impression. When
         * shouldCountImpression accepts the status, the impression is reported, deleted from the
         * store and the observer detached, so it reports at most once.
         */
        override fun update(observable: Observable, o: Any) {
            if (impressionObserver == null) {
                return
            }
            // The notification argument is cast directly, so a notification carrying another type
            // throws ClassCastException.
            val status = o as ActivityTracker.Status
            VImpression.ImpressionUpdater.applyStatus(impression, status, viewHash)
            if (ActivityTracker.isEnabled) {
                ArmadaLog.debugWithTag(
                    ActivityTracker.tag,
                    "Update Status: $status   ValidImpression: $impression"
                )
            }
            ImpressionStore.instance.save(impression)
            if (shouldCountImpression(status)) {
                if (ActivityTracker.isEnabled) {
                    ArmadaLog.debugWithTag(ActivityTracker.tag, "ValidImpression end $impression")
                }
                ImpressionReporter.report(impression, true)
                ImpressionStore.instance.delete(impression)
                if (impressionObserver != null) {
                    ActivityTracker.instance.deleteObserver(impressionObserver)
                    impressionObserver = null
                }
            }
        }

    }

    /**
     * Resuming counts as a non-immediate show, so it schedules the delayed impression event;
     * sessionReported keeps that event to a single send.
     */
    override fun onResume() {
        showAd(false)
    }

    /**
     * Stored as the click callback, which ClickCallback invokes through onLoadResult.
     */
    override fun addLoadCallback(onMaterialClickListener: LoadCallback) {
        this.clickListener = onMaterialClickListener
    }

    override fun addShowCallback(onMaterialCloseListener: ShowCallback) {
        this.closeListener = onMaterialCloseListener
    }

    /**
     * 报告展示成功
     */
    fun reportRenderShow() {
        if (!renderShowReported) {
            ArmadaManager.eventListener?.trackEvent(AD_RSHOW, buildParams())
            ArmadaManager.eventListener?.trackEvent(AD_RSHOW, simpleParams)
            renderShowReported = true
        }
    }

    /**
     * Same shape as reportAdShown but sent under AD_SHOW with its own flag, so each of the two is
     * sent once, independently of the other.
     */
    fun reportShow() {
        if (!showReported) {
            ArmadaManager.eventListener?.let {
                it.trackEvent(AD_SHOW, buildParams().apply {
                    if (!headBiddingTag.isNullOrEmpty()) {
                        put("bidEcpm", bidEcpm)
                        put("headBiddingTag", headBiddingTag ?: "")
                    }
                })
            }
            ArmadaManager.eventListener?.trackEvent(AD_SHOW, simpleParams)
            showReported = true
        }
    }

    /**
     * Every call records the show time and sets this as the monitor's pending material; the policy
     * notification, the HDS impression and the policy impression log happen only once.
     */
    fun showAd(isImmediate: Boolean) {
        loadingTask?.adClose()
        if (firstShowTime == 0L) {
            firstShowTime = TimeUtils.getTimeMillis()
        }
        if (!policyNotified) {
            placementId?.let {
                ArmadaManager.getInstance().getAdConfig()?.sendErrorEvent(adSpace, it, hdsEventId)
            }
            policyNotified = true
        }
        // Gives the pending tracker for this space the first show time and sends its payload only
        // when the settings enable reporting.
        AdTracker.findPending(sourceInfo.index)?.let {
            it.impressionTime = firstShowTime
            ArmadaManager.settings?.let { settings ->
                if (settings.isReportEnabled) {
                    ArmadaManager.eventListener?.trackEvent(it.payload, it.toReportMap())
                }
            }
        }
        // These are read before record below, so they hold earlier shows' times; e.g. an earlier
        // show at 10000 and a firstShowTime of 25000 give a gap of 15000.
        val lastSameSpaceTime = ShowTimeTracker.instance.getLastTime(sourceInfo.index)
        val lastSameTypeTime = ShowTimeTracker.instance.getLastTime(sourceInfo.index, maxPieces)
        val context = ArmadaManager.hostContext
        val hasNetwork = if (context != null) DeviceUtils.isWifiOrNonCellular(context) else false
        // An immediate show sends HDS_AD_SHOWN now and sets immediateShow, which makes a later
        // delayed impression send SSP type 0 instead of 1.
        if (isImmediate) {
            immediateShow = true
            reportAdShown()
        } else {
            SSPInfoBuffer.onSspImpression()

            // Session values are captured now rather than inside the delayed task, so they
            // describe the moment of the show.
            val appSessionId = ActivityMonitor.instance.listenerActivityName
            val taskSessionId = ActivityMonitor.instance.activeSessionId
            val activitySessionIndex = ActivityMonitor.instance.listenerIndex
            // The no-argument Handler binds to the calling thread's Looper and throws when that
            // thread has none, so showAd must run on a Looper thread.
            val handler = Handler()
            // The HDS impression event is sent once, two seconds after the show.
            handler.postDelayed({
                if (!sessionReported) {
                    if (immediateShow) {
                        sendSspEvent(0)
                    } else {
                        sendSspEvent(1)
                    }
                    materialImpl.onFinish()

                    val params =
                        HashMap<String, Any>().apply {
                            put("ad_space", sourceInfo.index)
                            put("config_id", configId)
                            put("config_version_timestamp", ArmadaManager.getInstance().getRequestTimeout(sourceInfo.index))
                            put("ad_type", maxPieces)
                            placementId?.let {
                                put("placement", it)
                            }

                            put("is_backup_group", isBackupGroup)
                            put("group_count", groupCount)
                            put("group_idx", groupIndex)
                            put("loader_count", loaderCount)
                            put("loader_idx", loaderIndex)
                            put("loader_id", loaderId)

                            put("process_id", SessionInfo.sessionId)
                            put("caught_exception_count", SessionInfo.sequence)
                            put("hds_event_id", hdsEventId)
                            put("hds_event_time", firstShowTime)
                            // The gaps are added only when an earlier show exists for this space,
                            // or for this space and type.
                            if (lastSameSpaceTime > 0) {
                                put("last_impression_same_space", firstShowTime - lastSameSpaceTime)
                            }
                            if (lastSameTypeTime > 0) {
                                put("last_impression_same_space_type", firstShowTime - lastSameTypeTime)
                            }
                            put("has_network", hasNetwork)
                            contentId?.let {
                                put("content_id", it)
                            }
                            put("request_type", requestType.typeName)
                            extraParams?.let {
                                putAll(it)
                            }
                            put("session_id", appSessionId)
                            put("activity_session_index", activitySessionIndex)
                            put("task_session_id", taskSessionId)
                        }
                    // reportsAsError chooses whether the same params go through trackError or
                    // trackEvent.
                    if (sourceInfo.reportsAsError()) {
                        ArmadaManager.eventListener?.trackError("AD_SHOWN_HDS", params)
                    } else {
                        ArmadaManager.eventListener?.trackEvent("AD_SHOWN_HDS", params)
                    }
                    sessionReported = true
                }
            }, 2000)
        }
        // Stamps this space and type now, so the next show's gaps are measured from this one.
        ShowTimeTracker.instance.record(sourceInfo.index, maxPieces)
        val monitor = ActivityMonitor.instance
        monitor.setPendingMaterial(this)
        // Logged once: the flag is set even when adType is null, so a first show without a loader
        // type means no later show logs it.
        if (!impressionLogged) {
            val loader = adType
            if (loader != null) {
                val referer = placementId ?: ""
                ArmadaManager.policy?.logEvent(PolicyEvent.Impression,
                    loader.typeName, referer, sourceInfo.index, "1")
            }
            impressionLogged = true
        }
    }

    /**
     * The default accepts the first status update; subclasses can require a particular status
     * before the impression counts.
     */
    protected open fun shouldCountImpression(status: ActivityTracker.Status): Boolean {
        return true
    }

    /**
     * Creates the observer, which saves its first impression straight away; call it once maxPieces
     * and viewHash are settled, since both are read at construction.
     */
    fun startImpressionTracking() {
        impressionObserver = ImpressionObserver(maxPieces)
        ActivityTracker.instance.addObserver(impressionObserver)
    }

    /**
     * The network reports a click on the ad: it is counted for the click caps, reported, and the
     * app's click callback runs on the main thread.
     */
    fun onAdClicked() {
        // Clicks that arrive after destroy or close are dropped entirely, with no policy log or
        // event.
        if (destroyed) return
        adType?.let {
            ArmadaManager.policy?.logEvent(PolicyEvent.Click, it.typeName, placementId ?: "", sourceInfo.index, "1")
        }
        ArmadaManager.eventListener?.trackEvent(AD_CLICK, buildParams())
        DeviceUtils.runOnMainThread(ClickCallback(this))
    }

    /**
     * Sends the close report, notifies MaterialNotifier, marks the stored impression closed and
     * posts the close callback. destroyed is set last, so later clicks and closes do nothing,
     * while destroy still runs its cleanup.
     */
    open fun close() {
        if (destroyed) {
            return
        }
        reportAdClose()
        MaterialNotifier.dispatch(this)
        impressionObserver?.let {
            it.impression.close = true
            ImpressionStore.instance.save(it.impression)
        }
        DeviceUtils.runOnMainThread {
            closeListener?.onShowResult()
        }
        destroyed = true
    }

    /**
     * edType is 0 when the ad was first shown immediately and 1 otherwise, as chosen by the
     * delayed task.
     */
    private fun sendSspEvent(edType: Int) {
        val sspInfo = buildSspInfo(3)
        sspInfo.edType = edType
        sspInfo.sendSSP()
    }

    /**
     * Only the first call creates and starts a session; later calls with other views are ignored,
     * and destroy finishes the session.
     */
    fun startOmSession(adView: View) {
        if (omSession == null) {
            val session = OMSession.create(this)
            session.start(adView)
            omSession = session
        }
    }

    /**
     * Carries all three prices: the bid value, the preset and the strategy's own; e.g. implEcpm
     * 0.0 with preset 2.0 gives a bid of 2.0 and a platform price of 0.0.
     */
    protected open fun buildSspInfo(status: Int): SSPInfo {
        val ssp = SSPInfo(status, sourceInfo.index, sourceType, hdsEventId, placementId, placement,
            headBiddingTag)
        ssp.bidEcpm = bidEcpm
        ssp.presetEcpm = presetEcpm
        ssp.platformEcpm = implEcpm
        if (sspExtraData != null) {
            ssp.sspExtraData = sspExtraData
        }
        return ssp
    }

    companion object {
        private const val EVENT_AD_CLOSE = "/HDS/AD_CLOSE"
        private const val HDS_AD_SHOWN = "/HDS/AD_SHOWN"
        private const val AD_RSHOW = "/HDS/AD_RSHOW"
        private const val AD_SHOW = "/HDS/AD_SHOW"
        private const val AD_CLICK = "/HDS/AD_CLICK"
    }

}
