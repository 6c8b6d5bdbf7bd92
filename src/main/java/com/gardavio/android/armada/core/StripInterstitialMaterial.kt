/*
 * Puts a StripMaterial behind the interstitial API. Init copies the strip's load metadata and
 * binds the shared implementation to the strip. The head-bidding tag, callbacks and resume go to
 * the strip. Showing does not run the parent's checks or reporting: it tells the loader provider
 * of an ad error for this wrapper, with no detail, then resumes the strip.
 */
package com.gardavio.android.armada.core

import android.content.Context
import com.gardavio.android.armada.api.LoadCallback
import com.gardavio.android.armada.api.RewardAd
import com.gardavio.android.armada.api.ShowCallback
import com.gardavio.android.armada.impl.AdErrorListener
import com.gardavio.android.armada.sdk.ArmadaManager

/**
 * Strip entrance specialized interface wrapper, delegating to the wrapped strip material
 */
class StripInterstitialMaterial(private val stripMaterial: StripMaterial) :
    InterstitialMaterial(
        stripMaterial.sourceInfo,
        stripMaterial.materialImpl,
        stripMaterial.cachedValidDuration,
        stripMaterial.configId
    ), RewardAd {

    init {
        loadTime = stripMaterial.loadTime
        requestType = stripMaterial.requestType
        adType = stripMaterial.adType
        placementId = stripMaterial.placementId
        placement = stripMaterial.placement
        presetEcpm = stripMaterial.presetEcpm
        materialImpl.bindMaterial(stripMaterial)
    }

    /**
     * Same path as the two-argument show, with no context or placement id.
     */
    override fun showInterstitial() {
        showInterstitial(null, null)
    }

    /**
     * With no loader provider set, a show call does nothing.
     */
    override fun showInterstitial(context: Context?, placementId: String?) {
        ArmadaManager.loaderProvider?.let { it: AdErrorListener ->
            it.onAdError(this, null)
            stripMaterial.onResume()
        }
    }

    override var headBiddingTag: String?
        get() = stripMaterial.headBiddingTag
        set(value) {
            stripMaterial.headBiddingTag = value
        }


    override fun addLoadCallback(onMaterialClickListener: LoadCallback) {
        stripMaterial.addLoadCallback(onMaterialClickListener)
    }

    override fun addShowCallback(onMaterialCloseListener: ShowCallback) {
        stripMaterial.addShowCallback(onMaterialCloseListener)
    }

    override fun onResume() {
        stripMaterial.onResume()
    }
}
