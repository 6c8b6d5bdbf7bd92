/*
 * Shows a full-screen popup ad and decides when its impression ends. A show call first reports the
 * attempt, then requires the ad type's sequence permission, a resume-time update, a lit screen and
 * no secure lock. If all of these pass, it starts impression tracking, asks the
 * InterstitialAdHandler to show, and reports either a render or a failure with the SF code. A
 * blocked attempt closes the material and sends an AD_SHOW_FAIL event with a reason code.
 * Separately, shouldCountImpression tags the ad's resumed activity with the event id and ends the
 * impression when that tagged activity is destroyed.
 */
package com.gardavio.android.armada.core

import android.content.Context
import android.util.Log
import com.gardavio.android.armada.api.InterstitialAd
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.api.MaterialErrorCode
import com.gardavio.android.armada.impl.AdStrategy
import com.gardavio.android.armada.impl.InterstitialAdHandler
import com.gardavio.android.armada.sdk.ActivityMonitor
import com.gardavio.android.armada.sdk.AdConfig
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.sdk.impression.ActivityTracker
import com.gardavio.android.armada.sdk.impression.ImpressionStore
import com.gardavio.android.armada.utility.DeviceUtils

/**
 * Interstitial (popup) AD based base material, open the AD show method.
 *
 */
open class InterstitialMaterial(
    sourceInfo: AdConfig,
    materialImpl: AdStrategy,
    cachedValidDuration: Long,
    configId: Int
) : BaseAdMaterial(sourceInfo, materialImpl, cachedValidDuration, configId), InterstitialAd {

    /**
     * Hash of the activity tagged as showing this ad, exposed as viewHash. It stays 0 until
     * tagging, which lets the tagging branch run only once.
     */
    private var resumeHash = 0

    private var interstitialHandler: InterstitialAdHandler? = null

    /**
     * Only an InterstitialAdHandler implementation can show; otherwise interstitialHandler stays null,
     * show yields null and the attempt is reported as a show failure.
     */
    init {
        if (materialImpl is InterstitialAdHandler) {
            interstitialHandler = materialImpl
        }
    }

    /**
     * Impression tracking starts only for the popup type, so a subclass that overrides
     * materialType skips it.
     */
    private fun buildEventParams() {
        if (materialType() == MaterialType.POPUP) {
            startImpressionTracking()
        }
    }

    override fun shouldCountImpression(status: ActivityTracker.Status): Boolean {
        // Non-popup types report the impression as ended on every status.
        if (materialType() != MaterialType.POPUP) return true

        if (ActivityTracker.isEnabled) Log.d(
            ActivityTracker.tag, "Enter popup material isVImpressionEndStatus()"
        )

        //Record the activity that displays the ad as shown
        if (viewHash == 0) {
            if (ActivityTracker.isEnabled) Log.d(
                ActivityTracker.tag,
                "ResumeActivity is ${status.resumeActivity?.javaClass?.simpleName ?: " "} ${status.resumeActivityHash}"
            )
            //The resumed activity counts when it carries no search id yet and belongs to this ad space
            val activity = status.resumeActivity
            // An activity without a BASE_MATERIAL_SPACE extra reads as 0, so it matches only when
            // adSpace is 0.
            if (activity != null && activity.intent.getStringExtra("extra_searchId") == null
                && activity.intent.getIntExtra(
                    "BASE_MATERIAL_SPACE",
                    0
                ) == adSpace
            ) {
                impressionObserver?.impression?.impressionTimestamp = System.currentTimeMillis()
                val intent = activity.intent
                // Storing the event id marks the activity as claimed, so it fails the null check
                // on later statuses. It also lets the destroy check below recognise the activity.
                intent.putExtra("extra_searchId", hdsEventId)
                activity.intent = intent
                if (ActivityTracker.isEnabled) Log.d(
                    ActivityTracker.tag,
                    "Add ResumeActivity ${activity.javaClass.simpleName} ${activity.hashCode()}"
                )
                // A non-zero hash makes viewHash non-zero, which enables the end check and stops
                // further tagging.
                resumeHash = activity.hashCode()
                reportValidImpression()
            }
        }

        //Mark the impression as left via Home and persist it.
        if (status.homeActivityHash != 0 && hdsEventId == status.name) {
            impressionObserver?.let {
                it.impression.home = true
                ImpressionStore.instance.save(it.impression)
            }
        }

        //Confirm that the current Activity's HDS EVENT ID is consistent with the destruction activity, proving that the ad display has been valid and the ad life cycle ends.
        val destroy = status.destroyActivity
        // A destroy seen before tagging cannot end the impression, because viewHash is still 0.
        if (viewHash != 0 && destroy != null && hdsEventId == destroy.intent
                .getStringExtra("extra_searchId")
        ) {
            if (ActivityTracker.isEnabled) Log.d(ActivityTracker.tag, "isVImpressionEndStatus true ")
            return true
        }
        return false
    }

    override fun showInterstitial() {
        showInterstitial(null, null)
    }

    override val viewHash: Int
        get() = resumeHash

    /** Interstitials cover the screen in their own activity. */
    override fun materialType(): Int = MaterialType.POPUP

    open fun showInterstitial(context: Context?, placementId: String?) {
        // The attempt is reported before any gate, so blocked and failed shows are counted too.
        reportShow()
        if (ArmadaManager.getInstance().isSequenceAllowed(adType)) {
            val hostContext = ArmadaManager.hostContext
            // A null host context makes the let return null, and null != false is true, so an
            // unknown screen state counts as on.
            val isScreenOn = hostContext?.let {
                DeviceUtils.isScreenOn(it)
            } != false

            // Only a keyguard that is both locked and secure blocks the show; a null host context
            // counts as unlocked through == true.
            val isKeyguardLocked =
                hostContext?.let { DeviceUtils.isKeyguardLocked(it) && DeviceUtils.isKeyguardSecure(it) } == true

            // updateResumeTime is evaluated first, so it runs on every attempt that passes the
            // sequence check, even when the screen is off.
            if (ActivityMonitor.instance
                    .updateResumeTime() && isScreenOn && !isKeyguardLocked
            ) {
                buildEventParams()
                // render is null when the implementation is not an InterstitialAdHandler; only a
                // true result counts as rendered.
                val render = interstitialHandler?.show(context ?: ArmadaManager.hostContext, placementId)
                // showAd(false) runs whether or not the handler rendered.
                showAd(false)
                if (render == true) reportRenderShow()
                else {
                    super.close()
                    val params = hashMapOf<String, Any?>()
                    params["ad_space"] = sourceInfo.index
                    params["error_code"] = MaterialErrorCode.SF.errorCode
                    params["placement_id"] = this.placementId ?: ""
                    ArmadaManager.eventListener?.trackEvent("/HDS/AD_SHOW_FAIL", params)
                }
            } else {
                // A blocked attempt sends two reports: a BLOCKED_INTERSTITIAL error with the
                // reason and session data, and an AD_SHOW_FAIL event with the matching code.
                super.close()
                val params = hashMapOf<String, Any?>()
                params["ad_space"] = sourceInfo.index
                // The error payload uses the key placement only when a placement id exists, while
                // the failure event always carries placement_id, empty when null.
                this.placementId?.let { params["placement"] = it }

                //If it does not meet the exposure conditions, the popup report failed to display the event
                val errParams = hashMapOf<String, Any?>()
                errParams["ad_space"] = sourceInfo.index

                // Reason order: a dark screen wins over a lock. When both are fine, the block came
                // from updateResumeTime and is reported as outer.
                if (!isScreenOn) {
                    params["reason"] = "screen_off"
                    errParams["error_code"] = MaterialErrorCode.SO.errorCode
                } else if (isKeyguardLocked) {
                    params["reason"] = "device_locked"
                    errParams["error_code"] = MaterialErrorCode.DL.errorCode
                } else {
                    params["reason"] = "outer"
                    errParams["error_code"] = MaterialErrorCode.OS.errorCode
                }

                params["session_id"] = ActivityMonitor.instance.activeSessionId
                params["activity_session_index"] =
                    ActivityMonitor.instance.listenerIndex
                params["placement_id"] = this.placementId ?: ""

                // fillExtras takes a map of non-null values, so the nullable-valued map is cast
                // unchecked.
                @Suppress("UNCHECKED_CAST")
                ActivityMonitor.instance.fillExtras(params as MutableMap<String, Any>)
                ArmadaManager.eventListener?.trackError("BLOCKED_INTERSTITIAL", params)
                ArmadaManager.eventListener?.trackEvent("/HDS/AD_SHOW_FAIL", errParams)
            }
        } else {
            //If it does not meet the exposure conditions, the popup report failed to display the event
            super.close()
            val params = hashMapOf<String, Any?>()
            params["ad_space"] = sourceInfo.index
            this.placementId?.let { params["placement"] = it }
            // Sequence blocks skip the screen and lock checks and report the SEQ code; this
            // payload gets no fillExtras.
            params["reason"] = "sequence"
            params["session_id"] = ActivityMonitor.instance.activeSessionId
            params["activity_session_index"] = ActivityMonitor.instance.listenerIndex
            ArmadaManager.eventListener?.trackError("BLOCKED_INTERSTITIAL", params)

            val errParams = hashMapOf<String, Any?>()
            errParams["ad_space"] = sourceInfo.index
            errParams["error_code"] = MaterialErrorCode.SEQ.errorCode
            errParams["placement_id"] = this.placementId ?: ""
            ArmadaManager.eventListener?.trackEvent("/HDS/AD_SHOW_FAIL", errParams)
        }
    }
}
