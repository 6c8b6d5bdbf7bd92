/*
 * Shows an ad material when the app returns to the foreground, as a single shared object that
 * registers its own ResumeActivityTracker on the Application when it is created. On foreground, if
 * the feature is enabled, the activity is a targetActivityClass subtype, it is not excluded and an
 * ad is available, it remembers that activity's hash and launches WKBaseResumePreActivity. When
 * that same activity starts again after the pre-page finishes, onActivityStarted shows the
 * material and requests a new one. On background it requests material, destroys shown materials
 * for target activities and clears the remembered hash.
 */
package com.dorvitec.business.func.material.resume

import com.dorvitec.business.material.getMaterialManager
import android.app.Activity
import androidx.lifecycle.LifecycleObserver
import com.dorvitec.business.func.fluyt.getAdFactory
import com.dorvitec.business.base.RemoteConfig
import com.dorvitec.business.base.WKBaseMainBaseActivity
import com.dorvitec.business.material.BaseMaterial
import com.dorvitec.business.material.ProgressListener
import com.dorvitec.business.func.fluyt.BootCallbacks
import com.dorvitec.business.utils.Utils
import com.dorvitec.business.wwkk

class ResumeMaterial private constructor() : BaseMaterial(), ResumeActivityTracker.ResumeListener, LifecycleObserver {
    private val lifecycle = ResumeActivityTracker()
    private var targetActivityClass: Class<*> = WKBaseMainBaseActivity::class.java
    // Receives the elapsed time of the pre-page countdown
    var progressListener: ProgressListener? = null
        private set
    /**
     * Countdown length in ms that WKBaseResumePreActivity uses.
     */
    var delayMillis: Long = 3000
        private set
    /**
     * Compared against the canonical class names of activities that come to the foreground.
     */
    private val excludedActivities = ArrayList<String>()
    private var enabled = false

    /**
     * Uses the feature placement while the ad is cached, otherwise the default placement
     */
    override fun getPlacement(): String =
        if (isAdCached) resolveFeatureKey() else wwkk.getAdFactory().getPlacement()

    private var materialBean: RemoteConfig.AdSlotConfig? = null

    override fun getMaterialInfo(): RemoteConfig.AdSlotConfig? {
            // While materialBean is unset, remote config is read on every call and the result is
            // not stored; with no resume entry this throws, and so does every caller such as
            // isAdCached.
            if (materialBean == null) {
                val bean = wwkk.getRemoteConfig().materialConfig?.resumeAd
                if (bean != null) {
                    return bean
                }
                throw RuntimeException(
                    "Resume MaterialBean not found, add it to wk_base_config.json\n" +
                            "\texample:\n" +
                            "\t{\n" +
                            "\t  ...\n" +
                            "\t  \"material\": {\n" +
                            "\t  ...\n" +
                            "\t    \"resume\": {\n" +
                            "\t      \"type\": \"popup\",\n" +
                            "\t      \"davinciId\": \"xxxx\"\n" +
                            "\t    }\n" +
                            "\t  ...\n" +
                            "\t  }\n" +
                            "\t}\n"
                )
            } else {
                return materialBean!!
            }
        }

    private fun resolveFeatureKey(): String {
        val placement = BootCallbacks.getDefaultPlacement()
        val networkPlacement = if (Utils.isNetworkAvailable(wwkk.app().applicationContext))
            placement else BootCallbacks.getOfflinePlacement()

        // The uninitialized placement takes priority over network state; otherwise the default
        // placement is used online and the offline placement when there is no network.
        return if (wwkk.getInitStatus() == null ||
            wwkk.getInitStatus() === wwkk.WKBaseInitStatus.NONE
        ) {
            BootCallbacks.getUninitPlacement()
        } else networkPlacement
    }

    private val isAdCached: Boolean
        get() {
            // Uses the davinciId of the slot, so an unconfigured resume slot throws here.
            return wwkk.getAdFactory().isCached(getMaterialInfo()!!.davinciId)
        }

    private var pendingActivityHash = 0

    override fun onActivityStarted(activity: Activity) {
        // Matches only the activity remembered by onAppForeground; the tracker calls this method
        // before onAppForeground, so the start that launches the pre-page does not match itself.
        if (pendingActivityHash == activity.hashCode()) {
            checkAndShowMaterial()
            checkAndRequestMaterial()
            pendingActivityHash = 0
        }
    }

    override fun onAppForeground(activity: Activity) {
        if (!enabled) {
            return
        }
        if (targetActivityClass.isAssignableFrom(activity.javaClass)) {
            if (excludedActivities.contains(
                    activity.javaClass.canonicalName
                ) || wwkk.getMaterialManager().isFluytActivity(activity)
            ) {
                wwkk.logMaterialError(
                    getMaterialName(),
                    "Resume material can't show because current activity(" +
                            activity.javaClass.simpleName + ") in exclude list"
                )
                return
            }
            if (isAvailable()) {
                pendingActivityHash = activity.hashCode()
                // show pre activity container, when pre activity start, will call trigger checkAndShow
                WKBaseResumePreActivity.start(wwkk.app().applicationContext)
            } else {
                // only log the error result
                wwkk.logMaterialError(
                    getMaterialName(),
                    "Resume material can't show because of no cached ad"
                )
            }
        } else {
            // only log the error result
            wwkk.logMaterialError(
                getMaterialName(),
                "Resume material can't show because current activity is't " +
                        targetActivityClass.simpleName
            )
        }
    }

    override fun onAppBackground(activity: Activity) {
        if (!enabled) {
            return
        }
        // check and request material
        checkAndRequestMaterial()
        // clean cached resume material
        if (targetActivityClass.isAssignableFrom(activity.javaClass)) {
            destroyShownMaterials()
        }
        // Cleared so that a later start of the remembered activity after backgrounding does not
        // show the material.
        pendingActivityHash = 0
    }

    init {
        lifecycle.setListener(this)
        // Listening begins as soon as the object is constructed.
        wwkk.app().registerActivityLifecycleCallbacks(lifecycle)
    }

    companion object {
        @Volatile
        private var instanceRef: ResumeMaterial? = null

        @JvmStatic
        val instance: ResumeMaterial = instanceRef ?: synchronized(this) {
            instanceRef ?: ResumeMaterial().also { instanceRef = it }
        }
    }
}
