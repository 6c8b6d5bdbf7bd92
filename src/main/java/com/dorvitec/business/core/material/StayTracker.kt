package com.dorvitec.business.core.material

import android.os.Handler
import android.os.Looper
import com.dorvitec.business.base.RemoteConfig
import com.dorvitec.business.wwkk

/**
 * The user's stay on the main screen: once it lasted long enough ([startStay]), leaving that
 * screen may show the exit material. The stay time is reported on exit.
 */
class StayTracker {
    private val handler = Handler(Looper.getMainLooper())

    @Volatile
    private var tracked = false
    private var exitTarget: String? = null
    private var stayAd: RemoteConfig.AdSlotConfig? = null

    private val stayRunnable = Runnable {
        tracked = true
        exitTarget = wwkk.getCurActivity()?.javaClass?.name
    }

    /** The exit material's slot. */
    fun setStayAd(slot: RemoteConfig.AdSlotConfig?) {
        stayAd = slot
    }

    fun getStayAd(): RemoteConfig.AdSlotConfig? = stayAd

    /** Counts the stay as long enough after [delayMillis] on the current screen. */
    fun startStay(delayMillis: Long) {
        handler.removeCallbacks(stayRunnable)
        handler.postDelayed(stayRunnable, delayMillis)
    }

    fun isStayTracked(): Boolean = tracked

    /** The screen the long-enough stay was on. */
    fun getExitTarget(): String? = exitTarget

    fun track(params: Map<String, Any>) {
        wwkk.tracker.track("stay_main", params)
    }

    fun reset() {
        handler.removeCallbacks(stayRunnable)
        tracked = false
        exitTarget = null
    }
}
