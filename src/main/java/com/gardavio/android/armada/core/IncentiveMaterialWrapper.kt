/*
 * Lets a RewardedMaterial be shown through the interstitial API. The constructor hands the wrapped
 * material's config, implementation, cache duration and config id to InterstitialMaterial, and
 * init copies its load metadata. Callbacks, the head-bidding tag and resume go straight to the
 * wrapped material. Both show methods call the wrapped material directly, without the parent's
 * sequence, screen and lock checks or its show reporting.
 */
package com.gardavio.android.armada.core

import android.content.Context
import com.gardavio.android.armada.api.AdNativeBase
import com.gardavio.android.armada.api.LoadCallback
import com.gardavio.android.armada.api.ShowCallback
import com.gardavio.android.armada.sdk.ArmadaManager

/**
 * Incentive entrance specialized interface wrapper, delegating to the wrapped incentive material
 */
class IncentiveMaterialWrapper(private val mIncentiveMaterial: RewardedMaterial) :
    InterstitialMaterial(
        mIncentiveMaterial.sourceInfo,
        mIncentiveMaterial.materialImpl,
        mIncentiveMaterial.cachedValidDuration, mIncentiveMaterial.configId
    ), AdNativeBase {

    init {
        loadTime = mIncentiveMaterial.loadTime
        requestType = mIncentiveMaterial.requestType
        adType = mIncentiveMaterial.adType
        placementId = mIncentiveMaterial.placementId
        placement = mIncentiveMaterial.placement
        presetEcpm = mIncentiveMaterial.presetEcpm
        // The shared implementation is bound to the wrapped material, not to this wrapper.
        materialImpl.bindMaterial(mIncentiveMaterial)
    }

    override fun showInterstitial() {
        ArmadaManager.hostContext?.let { mIncentiveMaterial.show(it) }
    }

    override var headBiddingTag: String?
        get() = mIncentiveMaterial.headBiddingTag
        set(value) {
            mIncentiveMaterial.headBiddingTag = value
        }


    override fun addLoadCallback(onMaterialClickListener: LoadCallback) {
        mIncentiveMaterial.addLoadCallback(onMaterialClickListener)
    }

    override fun addShowCallback(onMaterialCloseListener: ShowCallback) {
        mIncentiveMaterial.addShowCallback(onMaterialCloseListener)
    }

    override fun onResume() {
        mIncentiveMaterial.onResume()
    }

    /**
     * An explicit context wins over the host context; if both are null, nothing is shown and no
     * failure is reported.
     */
    override fun showInterstitial(context: Context?, placementId: String?) {
        (context ?: ArmadaManager.hostContext)?.let {
            mIncentiveMaterial.showWithPlacement(it, placementId)
        }
    }
}
