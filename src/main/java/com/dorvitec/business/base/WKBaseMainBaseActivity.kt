/*
 * Base for the main screen, which connects the material manager's show, close and result callbacks
 * to overridable hooks and measures how long the user stays, for the exit ad. onCreate hands the
 * stay ad to the stay tracker and records the start time, the first onResume may request the main
 * ad, and each resume starts the stay timer until it is tracked. A back press logs the exit and
 * may open the exit progress activity, and onDestroy detaches every listener and destroys the
 * shown materials. Touches are forwarded to the motion tracker.
 */
package com.dorvitec.business.base

import android.os.Bundle
import android.os.SystemClock
import android.view.MotionEvent
import com.gardavio.android.armada.api.LoadCallback
import com.gardavio.android.armada.api.ShowCallback
import com.dorvitec.business.anticheat.MotionSensorTracker
import com.dorvitec.business.analytics.events.AnalyticsEvents
import com.dorvitec.business.core.material.MaterialManager
import com.dorvitec.business.func.fluyt.BootCallbacks
import com.dorvitec.business.func.material.exit.WKBaseExitProgressActivity
import com.dorvitec.business.wwkk
import java.util.HashMap

abstract class WKBaseMainBaseActivity : WKBaseActivity() {
    
    /**
     * Set in onCreate from elapsedRealtime, and the stay time is measured from it.
     */
    private var startTime: Long = 0
    private var firstResume: Boolean = true

    
    abstract fun isAdEnabled() : Boolean
    abstract fun shouldTrackStay() : Boolean
    open fun shouldExitOnBack() : Boolean = true
    open fun shouldLoadOnResume() : Boolean = true
    open fun onMainAdShown() {}
    open fun onMainAdClosed() {}
    open fun onAdFailed() {}
    open fun onAdLoaded() {}
    /**
     * Passed to startStay as milliseconds.
     */
    protected open fun getAdDelayMs() : Int {
        return 3000
    }

    protected open fun getMainAdContent() : RemoteConfig.AdSlotConfig? {
        return wwkk.services.getConfig().getMaterialConfig()?.exitAd
    }


    /**
     * All three listeners are set before checkAndShowMaterial, so the results reach the hooks. The
     * close listener takes a ShowCallback and the show listener a LoadCallback, and each just
     * forwards to its hook.
     */
    fun initAdCallbacks() {
        if (!isAdEnabled()) return
        val mgr = wwkk.services.getAdManager().getMaterialManager()
        mgr.setCloseListener(object : ShowCallback {
            override fun onShowResult() {
                onMainAdClosed()
            }

        })
        mgr.setShowListener(object : LoadCallback {
            override fun onLoadResult() {
                onMainAdShown()
            }

        })
        mgr.setShowCallback(object : MaterialManager.MaterialCallback {
            override fun onFailed() {
                onAdFailed()
            }

            override fun onSuccess() {
                onAdLoaded()
            }

        })
        mgr.checkAndShowMaterial()
    }

    /**
     * Report stay time (call in onBackPressed)
     */
    fun reportStayTimeAndExit(): Boolean {
        // Milliseconds since onCreate, e.g. a create at 5000 and a back press at 65000 give 60000.
        val stayTime = SystemClock.elapsedRealtime() - startTime
        val params = HashMap<String, Any>()
        params["stay_main_time"] = stayTime
        val tracker = wwkk.services.getAdManager().getStayTracker()
        tracker.track(params)
        val stay = tracker.isStayTracked()
        val runtime = tracker.getExitTarget()
        // The exit progress activity starts only when the tracker reports the stay as tracked and
        // its exit target equals the main activity name from BootCallbacks. Otherwise the tracker
        // is reset.
        val save = stay && BootCallbacks.getMainActivityName().equals(runtime)
        if (save) {
            WKBaseExitProgressActivity.start(this)
        }else{
            //重置展示
            tracker.reset()
        }
        return save
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The stay ad is set before startTime, so the tracker has its ad before any resume starts
        // the stay timer.
        if (shouldTrackStay()) {
            wwkk.services.getAdManager().getStayTracker().setStayAd(getMainAdContent())
        }
        startTime = SystemClock.elapsedRealtime()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (isAdEnabled()) {
            // Listeners are cleared only when isAdEnabled, the same condition under which
            // initAdCallbacks set them.
            wwkk.services.getAdManager().getMaterialManager().setShowCallback(null)
            wwkk.services.getAdManager().getMaterialManager().setShowListener(null)
            wwkk.services.getAdManager().getMaterialManager().setCloseListener(null)
            wwkk.services.getAdManager().getMaterialManager().destroyShownMaterials()
        }
    }

    /**
     * Every touch reaches the motion tracker first. An IllegalArgumentException from normal
     * dispatch is caught, and the event is reported as not handled.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val observer = MotionSensorTracker.getInstance()
        observer?.onTouch(ev)
        return try {
            super.dispatchTouchEvent(ev)
        } catch (e: IllegalArgumentException) {
            false
        }
    }

    override fun onBackPressed() {
        // The exit event is logged on every back press, and super.onBackPressed still runs after
        // the exit progress activity is started.
        wwkk.services.getAnalytics().log(AnalyticsEvents.getAppExit())
        if (shouldTrackStay() && shouldExitOnBack()) {
            reportStayTimeAndExit()
        }
        super.onBackPressed()
    }

    override fun onResume() {
        super.onResume()
        // The main ad is requested only on the first resume.
        if (firstResume) {
            firstResume = false
            val settings = wwkk.services.getAdManager().getSplashSettings()
            // True unless the splash settings are both enabled and ready.
            val enabled = !settings.isEnabled() || !settings.isReady()
            if (shouldLoadOnResume() && enabled) {
                initAdCallbacks()
            }
        }
        // Runs on every resume until the tracker reports the stay as tracked.
        if (shouldTrackStay() && !wwkk.services.getAdManager()
                .getStayTracker().isStayTracked()
        ) {
            wwkk.services.getAdManager().getStayTracker().startStay(getAdDelayMs().toLong())
        }
    }

}
