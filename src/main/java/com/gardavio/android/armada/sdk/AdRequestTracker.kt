/*
 * Tracks one ad request for a single ad space: it gathers event parameters, counts load attempts,
 * arms an optional forced interrupt and reports the outcome. Callers drive it in order:
 * setInterruptDelay stamps the start time, onRequestStarted arms the interrupt, then
 * recordLoadFinish or onRequestFailed ends the request, each recording parameters before
 * sendRequestEvent sends the AD_REQUEST event once. Listener callbacks, the interrupt and cancel
 * all go through one main-thread Handler, so a pending interrupt is removed when the request
 * fills, fails or is cancelled. Parameters live in a ConcurrentHashMap and stop changing once the
 * event is sent.
 */
package com.gardavio.android.armada.sdk

import android.os.Handler
import android.os.Looper
import com.gardavio.android.armada.api.AdStateExtendedListener
import com.gardavio.android.armada.api.AdStateListener
import com.gardavio.android.armada.api.MaterialErrorCode
import com.gardavio.android.armada.api.MaterialRequestType
import com.gardavio.android.armada.utility.ArmadaLog
import com.gardavio.android.armada.utility.DeviceUtils
import com.gardavio.android.armada.utility.TimeUtils
import java.util.concurrent.ConcurrentHashMap

class AdRequestTracker {
    private val adSpaceId: Int

    private var listener: AdStateListener? = null

    /**
     * 请求事件是否已上报
     */
    private var requestStarted = false
    /**
     * Set by the first onRequestStarted so that only that call arms the interrupt; nothing in this
     * class resets it.
     */
    private var forceInterrupted = false
    /**
     * Counts every onRequestStarted call, while groupCount keeps the count passed to the first one
     * and reqGroupCount counts incrementReqGroupCount calls; all three are copied into the
     * AD_REQUEST event.
     */
    private var startCount = 0
    private var groupCount = 0
    private var reqGroupCount = 0
    /**
     * Read by sendRequestEvent, so each ending path sets it before sending.
     */
    private var requestSuccess = false

    var isPersonalized = false

    private var interruptDelayMs = 0L
    private var startTimeMs = 0L

    /**
     * 正在请求广告
     */
    var isAcceptingAds = true
        private set

    var requestType = MaterialRequestType.RT

    var extras = hashMapOf<String, Any>()
        private set

    private val eventParams = ConcurrentHashMap<String, Any>()

    /** An auto-cache request (AdCacheHandler) rather than one the app made. */
    val isPreload: Boolean
        get() = requestType == MaterialRequestType.AT

    /**
     * Another caller asks for the same space while this request runs: both hear its outcome.
     */
    fun addCallback(other: AdStateListener?) {
        // Ignores null and the listener currently installed.
        if (other == null || other === listener) return
        val first = listener
        // With no listener the new one is installed as is; otherwise both are wrapped in a
        // combined listener that calls the earlier one first, and a later caller wraps that
        // combined listener again, so calls nest in order of addition.
        listener = if (first == null) other else object : AdStateExtendedListener {
            override fun onAdLoaded() {
                first.onAdLoaded()
                other.onAdLoaded()
            }

            override fun onAdClosed() {
                first.onAdClosed()
                other.onAdClosed()
            }

            // onAdClicked reaches only the listeners that implement AdStateExtendedListener.
            override fun onAdClicked() {
                (first as? AdStateExtendedListener)?.onAdClicked()
                (other as? AdStateExtendedListener)?.onAdClicked()
            }
        }
    }

    /** A newer request replaces this one: it stops taking ads and tells nobody. */
    fun cancel() {
        isAcceptingAds = false
        // Drops the pending forced interrupt and then the listener without calling it, so nothing
        // is reported for this request.
        mainHandler.removeCallbacks(interruptTask)
        clearListener()
    }

    fun getListener(): AdStateListener? = listener

    fun setListener(listener: AdStateListener?) {
        this.listener = listener
    }

    val loader: AdGroupLoader?
        get() = ArmadaManager.getInstance().getAdSource(adSpaceId)

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Runs on the main thread after the delay armed in onRequestStarted and hands this tracker to
     * the space's current loader; with no loader for the space nothing happens.
     */
    private val interruptTask = Runnable {
        val loader = loader
        loader?.notifyRequestCancelled(this)
    }

    constructor(adSpaceId: Int) {
        this.adSpaceId = adSpaceId
        // Recorded at construction, before the event can be sent, so these keys reach the
        // AD_REQUEST event.
        putParam("AD_SPACE", adSpaceId)
        putParam(
            "config_version_timestamp",
            ArmadaManager.getInstance().getRequestTimeout(adSpaceId)
        )
    }

    fun startRequest() {
        // Clears the listener on the main thread after whatever is already queued there, so a
        // callback posted earlier still reaches the old listener.
        Handler(Looper.getMainLooper()).post { clearListener() }
    }

    private fun sendRequestEvent() {
        // Sends at most once: the flag is set before tracking, and from then on putParam ignores
        // new values.
        if (requestStarted) {
            return
        }
        putParam("REQ_START_COUNT", startCount)
        putParam("REQ_GRP_COUNT", reqGroupCount)
        putParam("GRP_COUNT", groupCount)
        putParam("REQUEST_SUCCESS", requestSuccess)
        val context = ArmadaManager.hostContext
        // Screen and lock state are added only when the host context is set.
        if (context != null) {
            putParam("screen", DeviceUtils.isScreenOn(context))
            putParam("lock", DeviceUtils.isKeyguardLocked(context))
        }
        requestStarted = true
        // The same parameters go to trackError when the manager reports the space active,
        // otherwise to trackEvent; each call gets a copy of the map.
        if (ArmadaManager.getInstance().isActive(adSpaceId)) {
            ArmadaManager.eventListener?.trackError("AD_REQUEST", HashMap(eventParams))
        } else {
            ArmadaManager.eventListener?.trackEvent("AD_REQUEST", HashMap(eventParams))
        }
    }

    private fun clearListener() {
        setListener(null)
    }

    fun onRequestStarted(count: Int) {
        // Every call is counted, but only the first one stores the group count and may arm the
        // interrupt.
        startCount++
        if (!forceInterrupted) {
            groupCount = count
            forceInterrupted = true
            // Time left of the interrupt delay since setInterruptDelay: a 3000 ms delay set at
            // t=1000 and a first start at t=1800 gives 3000 - 800 = 2200 ms. With a delay of 0 or
            // one already spent the result is not positive and nothing is armed.
            val interruptTime =
                interruptDelayMs - (TimeUtils.getTimeMillis() - startTimeMs)

            if (interruptTime > 0) {
                if (ArmadaManager.debugEnabled) {
                    ArmadaLog.warnFromSource(
                        AdConfig(adSpaceId),
                        "force interrupt request in " + interruptTime + "ms"
                    )
                }
                mainHandler.postDelayed(interruptTask, interruptTime)
            }
        }
    }

    fun onAdFilled() {
        // Stops accepting ads now while the listener is called later on the main thread;
        // requestSuccess is set here so sendRequestEvent, called right after in recordLoadFinish,
        // reports true.
        isAcceptingAds = false
        mainHandler.post { notifyFinished() }
        requestSuccess = true
        val params = hashMapOf("ad_space" to adSpaceId)
        ArmadaManager.eventListener?.trackEvent("/HDS/AD_FILLED", params)
    }

    fun onAdsReturned() {
        if (ArmadaManager.debugEnabled) {
            ArmadaLog.errorFromSource(AdConfig(adSpaceId), "request returns more ads")
        }
        // Each call posts one onAdClicked to the listener if it implements
        // AdStateExtendedListener; the listener is kept.
        mainHandler.post { notifyReady() }
    }

    fun incrementReqGroupCount() {
        reqGroupCount++
    }

    fun recordFirstLoader(
        backup: Boolean,
        groupIdx: Int,
        loaderCnt: Int,
        loaderIdx: Int,
        loaderId: String
    ) {
        putParam("m_fst_backup", backup)
        // Duration from the start time set in setInterruptDelay; if that was never called the
        // start is 0.
        putParam("m_fst_duration", (System.currentTimeMillis() - startTimeMs))
        putParam("m_fst_group_idx", groupIdx)
        putParam("m_fst_loader_count", loaderCnt)
        putParam("m_fst_loader_idx", loaderIdx)
        putParam("m_fst_loader_id", loaderId)
    }

    fun recordLoadFinish(
        interrupted: Boolean,
        backup: Boolean,
        groupIdx: Int,
        loaderCnt: Int,
        loaderIdx: Int,
        loaderId: String
    ) {
        if (ArmadaManager.debugEnabled) {
            ArmadaLog.warnFromSource(AdConfig(adSpaceId), "request finish")
        }
        // All m_ld_ values must be put before sendRequestEvent, because putParam drops anything
        // recorded after the event is sent.
        putParam("m_ld_interrupt", interrupted)
        putParam("m_ld_backup", backup)
        putParam("m_ld_duration", (System.currentTimeMillis() - startTimeMs))
        putParam("m_ld_group_idx", groupIdx)
        putParam("m_ld_loader_count", loaderCnt)
        putParam("m_ld_loader_idx", loaderIdx)
        putParam("m_ld_loader_id", loaderId)
        // onAdFilled sets requestSuccess before the event reads it.
        onAdFilled()
        sendRequestEvent()
    }

    fun onRequestFailed(hasMoreRequest: Boolean) {
        val params = hashMapOf<String, Any>()
        params["ad_space"] = adSpaceId
        // The error code comes from the manager's state for this space.
        val errorCode = ArmadaManager.getInstance().getErrorCode(adSpaceId).errorCode
        params["error_code"] = errorCode
        params["client_media_source_uploaded"] =
            (ArmadaManager.remoteConfig?.durationStat ?: 0L) > 0L

        // Only a configuration error adds the cache status of the space.
        if (errorCode == MaterialErrorCode.CFG.errorCode) {
            params["config_error_code"] =
                ArmadaManager.getInstance().getCacheStatus(adSpaceId)
        }

        ArmadaManager.eventListener?.trackEvent("/HDS/AD_PREQUEST_FAIL", params)

        isAcceptingAds = false
        if (ArmadaManager.debugEnabled) {
            ArmadaLog.errorFromSource(
                AdConfig(adSpaceId),
                "request failed"
            )
        }

        putParam(
            "client_media_source_uploaded",
            ((ArmadaManager.remoteConfig?.durationStat ?: 0L) > 0L)
        )
        putParam("m_fail_duration", (System.currentTimeMillis() - startTimeMs))
        // Failure ends the request like a fill: the listener gets its callback on the main thread
        // and is then dropped, and requestSuccess is cleared before the event is sent.
        mainHandler.post { notifyCancelled() }
        requestSuccess = false
        sendRequestEvent()
    }

    fun putParam(action: String, value: Any) {
        // Once the AD_REQUEST event is sent, values are dropped without notice, including
        // overwrites of existing keys.
        if (!requestStarted) {
            eventParams[action] = value
        }
    }

    fun setInterruptDelay(delayMs: Long) {
        this.interruptDelayMs = delayMs
        // Also stamps the start used by every duration and by the interrupt countdown, so
        // onRequestStarted measures from the moment of this call.
        this.startTimeMs = TimeUtils.getTimeMillis()
        if (ArmadaManager.debugEnabled) {
            if (delayMs > 0) {
                ArmadaLog.warnFromSource(
                    AdConfig(adSpaceId),
                    "request with interrupt time ${delayMs}ms"
                )
            }
        }
    }

    private fun notifyFinished() {
        // On fill the listener receives onAdClosed, is dropped, and the pending interrupt is
        // cancelled.
        listener?.onAdClosed()
        clearListener()
        mainHandler.removeCallbacks(interruptTask)
    }

    private fun notifyReady() {
        (listener as? AdStateExtendedListener)?.onAdClicked()
    }

    private fun notifyCancelled() {
        // On failure the listener receives onAdLoaded before being dropped, and the pending
        // interrupt is cancelled.
        listener?.onAdLoaded()
        clearListener()
        mainHandler.removeCallbacks(interruptTask)
    }
}
