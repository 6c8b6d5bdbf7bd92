/*
 * Presents a StripMaterial through the NativeMaterial API so a strip can fill a native ad slot.
 * Init copies the strip's load metadata and binds the shared implementation to the strip. The
 * type, source type, head-bidding tag, callbacks, resume and display all go to the strip. Binding
 * a template clears the layout's inner_active_banner frame and shows the strip inside it. The
 * native text fields, icon, content id and eCPM read as null, and view registration does nothing.
 */
package com.gardavio.android.armada.core

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.gardavio.android.armada.R
import com.gardavio.android.armada.api.LoadCallback
import com.gardavio.android.armada.api.RewardAd
import com.gardavio.android.armada.api.ShowCallback
import com.gardavio.android.armada.impl.AdContainer

class StripEmbeddedMaterial(private val stripMaterial: StripMaterial) :
    NativeMaterial(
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
     * The returned holder is never ready and has no view.
     */
    override fun createViewHolder(context: Context, adSpaceIndex: Int): AdContainer {
        //Fake
        return EmptyMaterialView()
    }

    override fun destroy() {
        // The parent is destroyed first, then the wrapped strip.
        super.destroy()
        stripMaterial.destroy()
    }

    /**
     * Reporting uses the strip's type rather than a native type.
     */
    override fun materialType(): Int = stripMaterial.materialType()

    override val sourceType: Int
        get() = stripMaterial.sourceType


    override var headBiddingTag: String?
        get() = stripMaterial.headBiddingTag
        set(value) {
            stripMaterial.headBiddingTag = value
        }

    fun showIn(parentView: ViewGroup) {
        stripMaterial.showIn(parentView)
    }

    override val effectiveEcpm: String?
        get() = null

    override fun onResume() {
        stripMaterial.onResume()
    }

    override val iconUrl: String?
        get() = null

    /**
     * The material view is returned as given; no template wraps it.
     */
    override fun buildAdView(materialView: View, adTemplate: AdViewProvider): View {
        return materialView
    }

    override fun registerView(context: Context, view: View, template: AdViewProvider?) {
    }

    override fun addLoadCallback(onMaterialClickListener: LoadCallback) {
        stripMaterial.addLoadCallback(onMaterialClickListener)
    }

    override fun addShowCallback(onMaterialCloseListener: ShowCallback) {
        stripMaterial.addShowCallback(onMaterialCloseListener)
    }

    override fun getCallToAction(): String? {
        return null
    }

    override fun getDescription(): String? {
        return null
    }

    override fun getTitle(): String? {
        return null
    }

    override val contentId: String?
        get() = null

    override fun bindTemplate(context: Context, template: NativeAdBinder, ret: View) {
        // The layout from getLayoutId must hold inner_active_banner as a FrameLayout, or this cast
        // throws.
        val adFrame = ret.findViewById<View>(R.id.inner_active_banner) as FrameLayout
        // Clearing the frame first keeps a rebind from stacking a second strip in it.
        adFrame.removeAllViews()
        stripMaterial.showIn(adFrame)
    }

    override fun getLayoutId(adTemplate: NativeAdBinder): Int {
        return R.layout.custom_strip_embedded_material_layout
    }

    class EmptyMaterialView : AdContainer {
        override fun render() {
        }

        override fun getView(): View? {
            return null
        }

        override fun isReady(): Boolean {
            return false
        }
    }
}
