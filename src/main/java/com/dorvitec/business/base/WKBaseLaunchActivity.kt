/*
 * Drives a splash screen in which a minimum delay, an optional timeout, the splash ad load result
 * and a splash counter's finish race each other. The runnables and load callbacks only set shared
 * flags (delayElapsed, timedOut, pendingState, readyToProceed, pendingJump) and then call
 * refreshState, which picks exactly one outcome hook from them, and does nothing while paused.
 * When activation is still pending, loading waits for ActivateHelper's callback, and onDestroy
 * clears the handler, the load callback and the counter.
 */
package com.dorvitec.business.base

import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import com.android.fluyt.sdk.SdkState
import com.dorvitec.business.analytics.events.AnalyticsEvents
import com.dorvitec.business.core.material.MaterialManager
import com.dorvitec.business.core.material.splash.SplashState
import com.dorvitec.business.func.fluyt.BootChecker
import com.dorvitec.business.func.material.enterskip.OnFinishListener
import com.dorvitec.business.func.material.enterskip.SplashCounterMaterial
import com.dorvitec.business.func.record.activate.ActivateHelper
import com.dorvitec.business.wwkk

abstract class WKBaseLaunchActivity : WKBaseActivity() {

    /**
     * getTimeoutMs schedules timeoutRunnable, and -1 skips it. getMinDelayMs
     * schedules delayRunnable, or noAdRunnable when no ad is loaded.
     */
    open fun getTimeoutMs(): Long = 5000L
    open fun getMinDelayMs(): Long = 2000L

    /**
     * Chooses the path in onCreate: true schedules the timeout, the delay and an ad load, while
     * false only schedules noAdRunnable.
     */
    abstract fun shouldLoadAd(): Boolean
    /**
     * Also decides whether the splash skip is enabled in onCreate.
     */
    abstract fun shouldRetryOnResume(): Boolean
    open fun getPreloadAd(): RemoteConfig.AdSlotConfig? = null
    open fun onIdleStart() {}
    open fun onProceed() {}
    open fun shouldShowSplashCounter(): Boolean = true
    open fun onNoAdTimeout() {}
    open fun onAdFailedOrTimeout() {}
    open fun getSplashAd(): RemoteConfig.AdSlotConfig? {
        return wwkk.services.getConfig().getMaterialConfig()?.enterSkipAd
    }

    companion object COMPANION {
        private const val STATE_UNSET = -1
        private const val STATE_LOADED = 0
        private const val STATE_FAILED = 1

        /**
         * The load callbacks use these accessors to write pendingState.
         */
        fun getStateFailed() = STATE_FAILED
        fun getStateLoaded() = STATE_LOADED
    }

    /**
     * Set only by delayRunnable. Until then, load results are only stored in pendingState and not
     * acted on.
     */
    private var delayElapsed: Boolean = false
    private var paused: Boolean = false
    // Set to STATE_LOADED after a successful load and to STATE_FAILED after a failed one.
    private var pendingState: Int = STATE_UNSET
    /**
     * Set only on the no-ad path, and refreshState checks it last.
     */
    private var readyToProceed: Boolean = false
    /**
     * Once true, load results are neither reported nor refreshed, because onTimeout has already
     * chosen the outcome.
     */
    private var timedOut: Boolean = false
    /**
     * Set when the counter finishes, and makes refreshState call onProceed before it evaluates the
     * outcome branches.
     */
    private var pendingJump: Boolean = false
    /**
     * Start time for request_time. onCreate sets it and loadSplashAd sets it again, so a load
     * delayed by activation is measured from its real start.
     */
    private var requestStartTime: Long = 0L
    private val handler: Handler = Handler()

    /**
     * This same instance is registered with ActivateHelper when the install is not yet activated,
     * and removed in onDestroy.
     */
    private val loadCallback: ActivateHelper.SuccessCallback = object : ActivateHelper.SuccessCallback {
        override fun onSuccess() {
            loadSplashAd()
        }
    }

    /**
     * Does nothing unless a pause happened, and then reschedules the pending steps 1000 ms out.
     */
    override fun onResume() {
        super.onResume()
        if (!paused) return
        paused = false
        if (shouldRetryOnResume() && isAdReady()) {
            handler.removeCallbacks(resumeRunnable)
            handler.postDelayed(resumeRunnable, 1000L)
            return
        } else if (shouldRetryOnResume() && !isAdReady()) {
            handler.removeCallbacks(resumeRunnable)
            handler.postDelayed(resumeRunnable, 1_0_00L)
        }
        // On the no-ad path it clears readyToProceed so that noAdRunnable sets it again and
        // refreshes.
        if (!shouldLoadAd()) {
            readyToProceed = false
            handler.removeCallbacks(noAdRunnable)
            handler.postDelayed(noAdRunnable, 1_000L)
            return
        }
        // Resets the delay and timeout flags but keeps pendingState. Example: if the ad had loaded
        // before the pause, delayRunnable runs first at +1000 ms (posted first), sees
        // STATE_LOADED, removes timeoutRunnable and refreshes into dispatchIdleStart.
        timedOut = false
        delayElapsed = false
        handler.removeCallbacks(delayRunnable)
        handler.postDelayed(delayRunnable, 1_000L)
        handler.removeCallbacks(timeoutRunnable)
        handler.postDelayed(timeoutRunnable, 1_000L)
    }

    override fun onPause() {
        super.onPause()
        paused = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SplashState.state.times["splash_time"] = System.currentTimeMillis()
        if (shouldLoadAd()) {
            requestStartTime = SystemClock.elapsedRealtime()
            // With the defaults, a load result at 1200 ms waits for the delay at 2000 ms, and no
            // result by 5000 ms leads to onTimeout.
            val delay = getTimeoutMs()
            if (delay != -1L) {
                SplashState.state.times["tick_time"] = System.currentTimeMillis()
                handler.postDelayed(timeoutRunnable, delay)
            }
            handler.postDelayed(delayRunnable, getMinDelayMs())
            // Null when no material info is available.
            val aid = wwkk.services.getAdManager().getMaterialManager().getMaterialInfo()?.davinciId
            // When the install is already activated, load at once; otherwise wait for
            // ActivateHelper to report success.
            if (ActivateHelper.isActivated(this)) {
                loadSplashAd()
            } else {
                ActivateHelper.instance.addCallback(loadCallback)
            }
        } else {
            handler.postDelayed(noAdRunnable, getMinDelayMs())
        }
        wwkk.services.getAdManager().getSplashSettings().setSkipEnabled(shouldRetryOnResume())
        wwkk.services.getAdManager().setShowCountdown(shouldShowSplashCounter())
        // The counter is attached only when splash settings are enabled. Its finish is ignored
        // while paused, otherwise it sets pendingJump.
        if (wwkk.services.getAdManager().getSplashSettings().isEnabled()) {
            SplashCounterMaterial.instance.attachTo(this, object :
                OnFinishListener {
                override fun onFinish() {
                    if (paused) return
                    pendingJump = true
                    refreshState()
                }
            })

            getSplashAd()?.let {
                SplashCounterMaterial.instance.setPlacementId(it.davinciId)
            }

            setContentView(SplashCounterMaterial.instance.showAd())
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops every pending runnable, so none of them fires after destruction.
        handler.removeCallbacksAndMessages(null)
        if (shouldLoadAd()) {
            wwkk.services.getAdManager().getMaterialManager().setLoadCallback(null)
        }
        if (!wwkk.services.getAdManager().getMaterialManager().isAvailable()) {
            // The ActivateHelper callback is removed only when the material manager reports it is
            // not available.
            ActivateHelper.instance.removeCallback(loadCallback)
        }
        if (wwkk.services.getAdManager().getSplashSettings().isEnabled()) {
            wwkk.services.getAdManager().getSplashSettings().setOnFinishListener(null)
            wwkk.services.getAdManager().getSplashSettings().dismiss()
        }
    }

    /**
     * Checks paused again because a pause can come within the 1000 ms after onResume.
     */
    private val resumeRunnable: Runnable = Runnable {
        if (paused) return@Runnable
        onProceed()
    }

    private val noAdRunnable: Runnable = Runnable {
        markReadyAndProceed()
    }

    private val delayRunnable: Runnable = Runnable {
        onDelayElapsed()
    }

    private val timeoutRunnable: Runnable = Runnable {
        onTimeout()
    }

    /**
     * With no load result yet it only sets the flag and leaves timeoutRunnable scheduled. A later
     * load callback then sees delayElapsed and refreshes.
     */
    private fun onDelayElapsed() {
        delayElapsed = true
        val state = pendingState
        when {
            state == STATE_LOADED -> {
                handler.removeCallbacks(timeoutRunnable)
                refreshState()
            }
            state == STATE_FAILED -> {
                handler.removeCallbacks(timeoutRunnable)
                refreshState()
            }
        }
    }

    /**
     * Detaches the load callback so late results are dropped, then refreshes, which normally
     * reaches dispatchDelayedStart. The timeout analytics event is sent only if the splash is not
     * done and BootChecker allows it.
     */
    private fun onTimeout() {
        timedOut = true
        sendRequestReport("timeout")
        wwkk.services.getAdManager().getMaterialManager().setLoadCallback(null)
        refreshState()

        SplashState.state.timedOut = true
        if (!SplashState.state.isDone && BootChecker().isAllowed) {
            wwkk.services.getAnalytics().logTimeout(
                SplashState.state.adId,
                SplashState.state.placement
            )
        }
    }

    /**
     * pendingJump runs onProceed and still falls through to the branches, and the first matching
     * branch wins, so a loaded ad after the delay takes precedence over a timeout.
     */
    private fun refreshState() {
        if (paused) return
        if (pendingJump) onProceed()
        when {
            delayElapsed && pendingState == STATE_LOADED -> dispatchIdleStart()
            delayElapsed && pendingState == STATE_FAILED -> dispatchDelayedStart()
            timedOut -> dispatchDelayedStart()
            readyToProceed -> dispatchReadyStart()
        }

    }

    private fun markReadyAndProceed() {
        readyToProceed = true
        refreshState()
    }

    /**
     * Like the two dispatchers below, it returns without a hook when the splash ad is enabled and
     * loaded.
     */
    private fun dispatchReadyStart() {
        if (isAdReady()) return
        onNoAdTimeout()
    }

    private fun dispatchDelayedStart() {
        if (isAdReady()) return
        onAdFailedOrTimeout()
    }

    private fun dispatchIdleStart() {
        if (isAdReady()) return
        onIdleStart()
    }

    private fun isAdReady(): Boolean {
        val settings = wwkk.services.getAdManager().getSplashSettings()
        return settings.isEnabled() && wwkk.services.getAdManager().isSplashLoaded()
    }

    private fun loadSplashAd() {
        // Resets the start so request_time measures from this request.
        requestStartTime = SystemClock.elapsedRealtime()
        val mgr = wwkk.services.getAdManager().getMaterialManager()
        mgr.setPreloadSlot(getPreloadAd())
        mgr.setLoadCallback(object : MaterialManager.MaterialCallback {
            override fun onFailed() {
                pendingState = getStateFailed()
                if (!timedOut) {
                    sendRequestReport("failed")
                }
                // Before the delay has elapsed only pendingState is recorded, and onDelayElapsed
                // acts on it later.
                if (delayElapsed && !timedOut) {
                    handler.removeCallbacks(timeoutRunnable)
                    refreshState()
                }
            }

            override fun onSuccess() {
                pendingState = getStateLoaded()
                if (!timedOut) {
                    sendRequestReport("success")
                }
                if (delayElapsed && !timedOut) {
                    handler.removeCallbacks(timeoutRunnable)
                    refreshState()
                }
            }

        })
        mgr.checkAndRequestMaterial()
    }

    private fun sendRequestReport(status: String) {
        val map = HashMap<String, Any>()
        // Milliseconds since the request started, e.g. a start at 10000 and a report at 11200 give
        // 1200.
        map["request_time"] = SystemClock.elapsedRealtime() - requestStartTime
        map["request_status"] = status
        wwkk.services.getAnalytics()
            .log(AnalyticsEvents.getMaterialSplashTime(), map.toMap())
    }

}
