/*
 * Lets a native ad be handled as an interstitial. The constructor hands the wrapped
 * NativeMaterial's config, strategy, cached duration and config id to InterstitialMaterial, init
 * copies its load metadata, and the NativeAdData members forward to the wrapped material. Showing
 * draws nothing here: it reports through ArmadaManager.loaderProvider and then resumes the wrapped
 * material. destroy tears down the wrapped material before the delegate's own base state.
 */
package com.gardavio.android.armada.core

import android.content.Context
import android.widget.ImageView
import com.gardavio.android.armada.api.LoadCallback
import com.gardavio.android.armada.api.NativeAdData
import com.gardavio.android.armada.api.ShowCallback
import com.gardavio.android.armada.impl.AdErrorListener
import com.gardavio.android.armada.sdk.ArmadaManager

class EmbeddedMaterialDelegate(embeddedMaterial: NativeMaterial) :
    InterstitialMaterial(embeddedMaterial.sourceInfo, embeddedMaterial.materialImpl,
        embeddedMaterial.cachedValidDuration, embeddedMaterial.configId), NativeAdData {

    private val material = embeddedMaterial

    /**
     * Copies the wrapped material's load and placement fields so that code reading them from the
     * delegate sees the same values; the strategy is then given the wrapped material as its
     * config.
     */
    init {
        loadTime = material.loadTime
        requestType = material.requestType
        adType = material.adType
        placementId = material.placementId
        placement = material.placement
        presetEcpm = material.presetEcpm
        materialImpl.setAdConfig(material)
    }

    fun buildEventParams(): NativeMaterial {
        return material
    }

    override fun showInterstitial(context: Context?, placement: String?) {
        // With no loader provider set, nothing happens. Otherwise the delegate reports itself with
        // its source name, then resumes the wrapped material.
        ArmadaManager.loaderProvider?.let { loaderExt: AdErrorListener ->
            loaderExt.onAdError(this, sourceInfo.name)
            material.onResume()
        }
    }

    override fun loadIcon(imageView: ImageView) {
        material.loadIcon(imageView)
    }

    /**
     * Reads and writes go straight to the wrapped material, so the tag is held in one place.
     */
    override var headBiddingTag: String?
        get() = material.headBiddingTag
        set(tag) {
            material.headBiddingTag = tag
        }

    override fun showInterstitial() {
        showInterstitial(null, null)
    }

    /**
     * The wrapped material goes first, so its image targets and view helper are released before
     * the base teardown.
     */
    override fun destroy() {
        material.destroy()
        super.destroy()
    }

    override fun getDescription(): String? = material.getDescription()

    override fun getTitle(): String? = material.getTitle()

    override fun hasIcon(): Boolean {
        return material.hasIcon()
    }

    override val contentId: String?
        get() = material.contentId

    override fun materialType(): Int = material.materialType()

    override val sourceType: Int
        get() = material.sourceType

    override fun onResume() {
        material.onResume()
    }

    override fun getCallToAction(): String? = material.getCallToAction()

    override fun addLoadCallback(onMaterialClickListener: LoadCallback) {
        material.addLoadCallback(onMaterialClickListener)
    }

    override fun addShowCallback(onMaterialCloseListener: ShowCallback) {
        material.addShowCallback(onMaterialCloseListener)
    }
}
