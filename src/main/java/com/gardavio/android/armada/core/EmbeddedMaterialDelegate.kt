package com.gardavio.android.armada.core

import android.content.Context
import android.widget.ImageView
import com.gardavio.android.armada.api.LoadCallback
import com.gardavio.android.armada.api.NativeAdData
import com.gardavio.android.armada.api.ShowCallback
import com.gardavio.android.armada.sdk.ArmadaManager

/**
 * Presents a NativeMaterial as an InterstitialMaterial. The init block overwrites the copied
 * fields after the super constructor runs, and it points the strategy's config at the wrapped
 * material. Content and callbacks are delegated to that material.
 */
class EmbeddedMaterialDelegate(embeddedMaterial: NativeMaterial) :
    InterstitialMaterial(embeddedMaterial.sourceInfo, embeddedMaterial.materialImpl,
        embeddedMaterial.cachedValidDuration, embeddedMaterial.configId), NativeAdData {

    private val material = embeddedMaterial

    init {
        loadTime = material.loadTime
        requestType = material.requestType
        adTypeItem = material.adTypeItem
        placementId = material.placementId
        placement = material.placement
        presetEcpm = material.presetEcpm
        materialImpl.setAdConfig(material)
    }

    fun buildEventParams(): NativeMaterial {
        return material
    }

    /**
     * Nothing is displayed here, and context and placement are ignored. With a loader provider, an
     * ad error is reported under the source name and the wrapped material is resumed. Without a
     * provider, nothing happens.
     */
    override fun showInterstitial(context: Context?, placement: String?) {
        ArmadaManager.loaderProvider?.let { loaderExt ->
            loaderExt.onAdError(this, sourceInfo.name)
            material.onResume()
        }
    }

    override fun loadIcon(imageView: ImageView) {
        material.loadIcon(imageView)
    }

    override fun setHeadBiddingTag(tag: String) {
        material.setHeadBiddingTag(tag)
    }

    override fun showInterstitial() {
        showInterstitial(null, null)
    }

    override fun destroy() {
        // The wrapped material is destroyed before this wrapper.
        material.destroy()
        super.destroy()
    }

    override val description: String?
        get() = material.description

    override val title: String?
        get() = material.title

    override fun hasIcon(): Boolean {
        return material.hasIcon()
    }

    override val contentId: String?
        get() = material.contentId

    override val adType: Int
        get() = material.adType

    override fun getSourceType(): Int {
        return material.getSourceType()
    }

    override fun getHeadBiddingTag(): String? {
        return material.getHeadBiddingTag()
    }

    override fun onResume() {
        material.onResume()
    }

    override val callToAction: String?
        get() = material.callToAction

    override fun addLoadCallback(onMaterialClickListener: LoadCallback) {
        material.addLoadCallback(onMaterialClickListener)
    }

    override fun addShowCallback(onMaterialCloseListener: ShowCallback) {
        material.addShowCallback(onMaterialCloseListener)
    }
}
