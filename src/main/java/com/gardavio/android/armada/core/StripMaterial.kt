package com.gardavio.android.armada.core

import android.app.Activity
import android.content.ContextWrapper
import android.view.View
import android.view.ViewGroup
import com.gardavio.android.armada.api.AdApiConstants
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.sdk.AdConfig
import com.gardavio.android.armada.api.MaterialErrorCode
import com.gardavio.android.armada.api.RewardAd
import com.gardavio.android.armada.impl.ViewAdHandler
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.sdk.impression.ActivityTracker
import com.gardavio.android.armada.sdk.impression.ImpressionStore

open class StripMaterial(sourceInfo: AdConfig, materialImpl: ViewAdHandler, validDuration: Long, configId: Int) :
    BaseAdMaterial(sourceInfo, materialImpl, validDuration, configId), RewardAd {
    /**
     * Stays 0 until captureActivity finds an Activity; while 0, neither check in
     * shouldCountImpression can match, because both require a non-zero status hash.
     */
    private var activityHash = 0
    override val viewHash: Int
        get() = activityHash

    /** A strip (banner) sits in a view the app places. */
    override fun materialType(): Int = MaterialType.STRIP

    /**
     * This function checks if the current material should be counted as an impression.
     *
     * @param status The current activity status which contains information about the current activity.
     * @return true if the current material should be counted as an impression, false otherwise.
     */
    override fun shouldCountImpression(status: ActivityTracker.Status): Boolean {
        //Mark the impression as left via Home and persist it.
        if (status.homeActivityHash != 0 && status.homeActivityHash == viewHash) {
            impressionObserver?.let {
                it.impression.home = true
                ImpressionStore.instance.save(it.impression)
            }
        }

        //The ad life cycle ends once the activity hosting the view is destroyed.
        return status.destroyActivityHash != 0 && status.destroyActivityHash == viewHash
    }

    private val viewHandler: ViewAdHandler = materialImpl

    fun showIn(parentView: ViewGroup) {
        showInParent(null, parentView, 0, null)
    }

    /**
     * Accepts an Activity or a ContextWrapper whose direct base is an Activity; deeper wrapping
     * leaves activityHash unchanged.
     */
    private fun captureActivity(view: View) {
        when (val context = view.context) {
            is Activity -> {
                activityHash = context.hashCode()
            }
            is ContextWrapper -> {
                val baseContext = context.baseContext
                if (baseContext is Activity) {
                    activityHash = baseContext.hashCode()
                }
            }
        }
    }

    /**
     * Order: capture the host activity, attach, mark shown and report, then start impression
     * tracking on parentView. Tracking starts even when attach fails.
     */
    fun showInParent(
        group: ViewGroup?,
        parentView: ViewGroup,
        index: Int,
        apiConstants: AdApiConstants?
    ) {
        loadingTask?.let {
            it.onAdClick(viewHandler.adView)
        }

        captureActivity(parentView)
        val attach = viewHandler.attach(group, parentView, index, apiConstants)
        showAd(false)
        reportShow()
        if (attach) {
            reportRenderShow()
        } else {
            val params = hashMapOf<String, Any?>()
            params["ad_space"] = sourceInfo.index
            params["error_code"] = MaterialErrorCode.SF.errorCode
            params["placement_id"] = placementId ?: ""
            ArmadaManager.eventListener?.trackEvent("/HDS/AD_SHOW_FAIL", params)
        }
        startImpressionTracking()
        registerImpressionView(parentView)
    }

    /** The impression is valid once the strip's host activity is known. */
    private fun registerImpressionView(view: View) {
        if (activityHash == 0) captureActivity(view)
        if (activityHash != 0) reportValidImpression()
    }
}
