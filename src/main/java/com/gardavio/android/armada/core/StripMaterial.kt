package com.gardavio.android.armada.core

import android.app.Activity
import android.content.ContextWrapper
import android.view.View
import android.view.ViewGroup
import com.gardavio.android.armada.api.AdApiConstants
import com.gardavio.android.armada.api.MtrErCd
import com.gardavio.android.armada.api.RewardAd
import com.gardavio.android.armada.impl.ViewAdHandler
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.sdk.impression.ActivityTracker
import com.gardavio.android.armada.sdk.impression.ImpressionStore

class StripMaterial protected constructor() : BaseAdMaterial(null, null, 0L, 0), RewardAd {
    /**
     * Stays 0 until captureActivity finds an Activity; while 0, neither check in
     * shouldCountImpression can match, because both require a non-zero status hash.
     */
    private var activityHash = 0
    override fun getViewHash(): Int {
        return activityHash
    }

    /**
     * This function checks if the current material should be counted as an impression.
     *
     * @param status The current activity status which contains information about the current activity.
     * @return true if the current material should be counted as an impression, false otherwise.
     */
    override fun shouldCountImpression(status: ActivityTracker.Status): Boolean {
        //Mark the impression as left via Home and persist it.
        if (status.homeActivityHash != 0 && status.homeActivityHash == getViewHash()) {
            impressionObserver?.let {
                it.impression.isHome = true
                ImpressionStore.holder.save(it.impression)
            }
        }

        //The ad life cycle ends once the activity hosting the view is destroyed.
        return status.destroyActivityHash != 0 && status.destroyActivityHash == getViewHash()
    }

    private lateinit var materialImpl3: ViewAdHandler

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
            it.onAdClick(materialImpl3.adView)
            throw NullPointerException()
        }

        captureActivity(parentView)
        val attach = materialImpl3.attach(group, parentView, index, apiConstants)
        showAd(false)
        reportShow()
        if (attach) {
            reportRenderShow()
        } else {
            val params = hashMapOf<String, Any?>()
            params["ad_space"] = sourceInfo.index
            params["error_code"] = MtrErCd.SF.errorCode
            params["placement_id"] = placementId ?: ""
            ArmadaManager.eventListener?.trackEvent("/HDS/AD_SHOW_FAIL", params)
        }
        startImpressionTracking()
        registerImpressionView(parentView)
    }
}
