/*
 * Builds the SDK's ad views, binds native ad materials to app-supplied views and records the
 * personalized-ad consent choice. createViewWithCorner routes a strip material straight into the
 * call-to-action container; otherwise it resolves a NativeMaterial, ties any banner view's height
 * to its width by the given ratio, then has the material register with, build and prepare its view
 * through NativeViewBinder. A shared weak map remembers the layout listener installed on each
 * banner view, so a repeat call replaces it instead of stacking another. The root, ad and material
 * view factories return null when the manager has no app context.
 */
package com.gardavio.android.armada.sdk

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.gardavio.android.armada.api.AdMaterialView
import com.gardavio.android.armada.api.AdRootView
import com.gardavio.android.armada.api.MaterialViewStyle
import com.gardavio.android.armada.api.NativeAdData
import com.gardavio.android.armada.api.NativeAdRenderer
import com.gardavio.android.armada.api.NativeAdViews
import com.gardavio.android.armada.api.RoundedImageHolder
import com.gardavio.android.armada.core.AdViewProvider
import com.gardavio.android.armada.core.ArmadaMdView
import com.gardavio.android.armada.core.ArmadaView
import com.gardavio.android.armada.core.EmbeddedMaterialDelegate
import com.gardavio.android.armada.core.MaterialStyleProvider
import com.gardavio.android.armada.core.NativeMaterial
import com.gardavio.android.armada.core.StripEmbeddedMaterial
import java.lang.ref.WeakReference
import java.util.WeakHashMap

class ArmadaViewFactory : NativeAdRenderer {
    private companion object {
        /**
         * Weak keys and weak values: the map keeps neither a banner view nor its listener alive,
         * while the view's own listener list holds the listener.
         */
        val bannerListeners = WeakHashMap<View, WeakReference<View.OnLayoutChangeListener>>()
    }
    override fun getRootHolder(): RoundedImageHolder? = ArmadaManager.appContext?.let { ArmadaImgView(it) }

    override fun getAdView(): AdMaterialView? = ArmadaManager.appContext?.let { ArmadaMdView(it) }

    override fun setRootVisible(visible: Boolean) {
        // If settings, remote config or the event listener is missing, nothing is tracked and the
        // consent state is left unchanged.
        val settings = ArmadaManager.settings ?: return
        val remoteConfig = ArmadaManager.remoteConfig ?: return
        val listener = ArmadaManager.eventListener ?: return

        val region = settings.regionCountryCode ?: ""
        val extra = hashMapOf("allow" to visible, "region" to region)
        listener.trackImpression("GDPR_SET_PERSONALIZED_AD_ALLOW", extra)
        // Stores 1 for allowed and 0 for refused.
        if (visible) {
            remoteConfig.consentState = 1
        } else {
            remoteConfig.consentState = 0
        }
    }

    fun getConsentStatus(): Int {
        val context = ArmadaManager.hostContext
        val settings = ArmadaManager.settings
        val remoteConfig = ArmadaManager.remoteConfig
        // Consent granted in settings wins and gives 1; otherwise -1 when no remote config exists,
        // else its stored consent code. A missing context or settings just skips the first case.
        return when {
            context != null &&
                settings != null &&
                settings.hasConsent(context) ->
                1

            remoteConfig == null -> -1
            else -> remoteConfig.consentCode
        }
    }

    override fun createMaterialView(customMaterialViewStyle: MaterialViewStyle?): AdRootView? {
        val context = ArmadaManager.appContext ?: return null
        val adMaterialView = ArmadaView(context)

        if (customMaterialViewStyle == null) {
            // No custom style means the default MaterialStyleProvider built on the app context.
            adMaterialView.setMaterialViewStyle(MaterialStyleProvider(context))
        } else {
            adMaterialView.setMaterialViewStyle(customMaterialViewStyle)
        }
        return adMaterialView
    }

    override fun createView(
        customMaterialView: NativeAdViews,
        embeddedMaterial: NativeAdData
    ): View? {
        // Uses 1.91 as the width-to-height ratio, so a 1080 px wide banner becomes 565 px tall.
        return createViewWithCorner(customMaterialView, embeddedMaterial, 1.91f)
    }

    override fun createViewWithCorner(
        customMaterialView: NativeAdViews,
        embeddedMaterial: NativeAdData,
        ratio: Float
    ): View? {
        val callerView = customMaterialView.callToActionView
        // Strip materials skip binding: they are shown directly in the call-to-action view,
        // replacing its children, and need that view to be a ViewGroup, else null is returned.
        if (embeddedMaterial is StripEmbeddedMaterial) {
            if (callerView is ViewGroup) {
                callerView.removeAllViews()
                embeddedMaterial.showIn(callerView)
                return callerView
            }
            return null
        }

        // Any other material type leaves this null, and the method returns null after the banner
        // listener and the ad tag check.
        val nativeMaterial = when (embeddedMaterial) {
            is NativeMaterial -> embeddedMaterial
            is EmbeddedMaterialDelegate -> embeddedMaterial.buildEventParams()
            else -> null
        }

        customMaterialView.bannerView?.let {
            // Keeps the banner height tied to its width on every layout pass. A listener added by
            // an earlier call for the same view is removed first.
            bannerListeners[it]?.get()?.let { old -> it.removeOnLayoutChangeListener(old) }
            val listener = View.OnLayoutChangeListener { view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
                adjustBannerHeight(
                    it,
                    ratio,
                    callerView,
                    view,
                    left,
                    top,
                    right,
                    bottom,
                    oldLeft,
                    oldTop,
                    oldRight,
                    oldBottom
                )
            }
            it.addOnLayoutChangeListener(listener)
            bannerListeners[it] = WeakReference(listener)
        }
        // An ad tag view is required; without one the call throws instead of returning null.
        val viewBinder = NativeViewBinder(customMaterialView)
        viewBinder.getAdTagView(callerView)
            ?: throw IllegalStateException("no ad tag view")

        return viewBinder.let { binder ->
            val context = callerView.context
            if (nativeMaterial != null) {
                // Registers first, then builds; the built view is flagged to lay out again before
                // prepareView sees it.
                nativeMaterial.registerView(context, callerView, binder)
                val document = nativeMaterial.buildAdView(callerView, binder)
                document?.let {
                    it.forceLayout()
                    nativeMaterial.prepareView(it)
                }
                document
            } else {
                null
            }
        }
    }

    private fun adjustBannerHeight(
        heightAdjustView: View,
        ratio: Float,
        rootView: View,
        view: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        val layoutParams = heightAdjustView.layoutParams
        // Width divided by ratio, truncated: right 1080, left 0 and ratio 1.91 give 565.
        val newHeight = ((right - left) / ratio).toInt()

        if (layoutParams == null) {
            // A view without layout params gets match-parent width and the new height.
            heightAdjustView.layoutParams =
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, newHeight)
            // Layout is requested on the root view passed in, the call-to-action view, not on the
            // banner itself.
            rootView.requestLayout()
        } else if (layoutParams.height != newHeight) {
            // Only a real change writes the height and requests layout, so the layout pass this
            // triggers finds the same height and stops.
            layoutParams.height = newHeight
            rootView.requestLayout()
        }
    }

    /**
     * Each getter ignores its materialView argument and returns one field of the wrapped
     * NativeAdViews as is, without checks.
     */
    class NativeViewBinder(private val nativeViews: NativeAdViews) : AdViewProvider {

        override fun getIconView(materialView: View): View? {
            return nativeViews.rootView
        }

        override fun getFlurryBrandLogo(materialView: View): ImageView? {
            return nativeViews.coverView
        }

        override fun getOptIconView(materialView: View): ImageView? {
            return nativeViews.iconView
        }

        override fun getDescriptionView(materialView: View): View? {
            return nativeViews.titleView
        }

        override fun getTitleView(materialView: View): View? {
            return nativeViews.adChoicesView
        }

        override fun getCTAView(materialView: View): View? {
            return nativeViews.iconContainer
        }

        override fun getMediaView(materialView: View): View? {
            return nativeViews.bannerView
        }

        override fun getAdChoiceView(materialView: View): View? {
            return nativeViews.mediaView
        }

        fun getAdTagView(materialView: View): View? {
            return nativeViews.descView
        }
    }
}
