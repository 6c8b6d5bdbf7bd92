/*
 * Fetches one ad through the loader's fetchAds and presents it as an InterstitialMaterial. Only
 * the first returned item is used: an interstitial passes through, while native, strip and
 * rewarded materials are each wrapped in an adapter of that type. An empty result or any other
 * material type yields null.
 */
package com.gardavio.android.armada.sdk

import android.content.Context
import com.gardavio.android.armada.core.EmbeddedMaterialDelegate
import com.gardavio.android.armada.core.IncentiveMaterialWrapper
import com.gardavio.android.armada.core.InterstitialMaterial
import com.gardavio.android.armada.core.NativeMaterial
import com.gardavio.android.armada.core.RewardedMaterial
import com.gardavio.android.armada.core.StripInterstitialMaterial
import com.gardavio.android.armada.core.StripMaterial
import com.gardavio.android.armada.utility.ArmadaLog

class InterstitialAdFetcher : AdGroupLoader() {
    fun requestWithCallback(context: Context): InterstitialMaterial? {
        if (ArmadaManager.debugEnabled) {
            ArmadaLog.info(sourceInfo, "try to fetch 1 interstitial ad")
        }
        val list = fetchAds(context, 1)
        if (list.isNotEmpty()) {
            // Branches are checked top to bottom, so a material matching several types takes the
            // first match.
            when (val first = list[0]) {
                is InterstitialMaterial -> {
                    return first
                }
                is NativeMaterial -> {
                    return EmbeddedMaterialDelegate(first)
                }
                is StripMaterial -> {
                    return StripInterstitialMaterial(first)
                }
                is RewardedMaterial -> {
                    return IncentiveMaterialWrapper(first)
                }
            }
        }
        return null
    }
}
