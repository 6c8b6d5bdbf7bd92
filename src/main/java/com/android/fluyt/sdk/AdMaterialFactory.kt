/*
 * Stands in as a native ad renderer that draws nothing: each factory method wraps a plain View or
 * ImageView built on SdkState.context in an object whose setters ignore their arguments. It
 * returns null when SdkState.init has not yet stored a context. SdkState holds it as the default
 * rendererFactory until useSdk swaps in another renderer. SdkState.setConsent reaches
 * setRootVisible through that field.
 */
package com.android.fluyt.sdk

import android.view.View
import android.widget.ImageView
import com.gardavio.android.armada.api.AdMaterialView
import com.gardavio.android.armada.api.AdRootView
import com.gardavio.android.armada.api.ImageLoadListener
import com.gardavio.android.armada.api.MaterialViewStyle
import com.gardavio.android.armada.api.NativeAdData
import com.gardavio.android.armada.api.NativeAdRenderer
import com.gardavio.android.armada.api.NativeAdViews
import com.gardavio.android.armada.api.RoundedImageHolder
import com.gardavio.android.armada.api.ShimmerParam

class AdMaterialFactory : NativeAdRenderer {

    /**
     * Returns null until SdkState.init has stored the application context. Otherwise getView
     * builds a new empty View on each call, so two calls give two different views.
     */
    override fun createMaterialView(state: MaterialViewStyle?): AdRootView? {
        val ctx = SdkState.context ?: return null
        return object : AdRootView {
            override fun getView(): View = View(ctx)
            override fun setShimmerParam(param: ShimmerParam) = Unit
            override fun setMaterialViewStyle(style: MaterialViewStyle) = Unit
            override fun setRootViewCached(cached: Boolean) = Unit
        }
    }

    /**
     * Follows the same null rule as createMaterialView. The material and corner setters drop their
     * values, so nothing set here changes the returned View.
     */
    override fun getAdView(): AdMaterialView? {
        val ctx = SdkState.context ?: return null
        return object : AdMaterialView {
            override fun getView(): View = View(ctx)
            override fun setEmbeddedMaterial(ad: NativeAdData) = Unit
            override fun setMediaStyle(style: Int) = Unit
            override fun setFitType(fitMode: Int) = Unit
            override fun setCorners(
                radius: Float,
                topLeft: Boolean,
                topRight: Boolean,
                bottomRight: Boolean,
                bottomLeft: Boolean
            ) = Unit
        }
    }

    /**
     * Turns the flag into 1 or 0 for SdkState.onConsentChanged, whose body is empty.
     */
    override fun setRootVisible(visible: Boolean) {
        SdkState.onConsentChanged(if (visible) 1 else 0)
    }

    /**
     * Hands back the host's call-to-action view unchanged; embeddedMaterial is not read.
     */
    override fun createView(customMaterialView: NativeAdViews, embeddedMaterial: NativeAdData): View {
        return customMaterialView.callToActionView
    }

    /**
     * Gives null for any corner radius, so callers get no cornered view from this renderer.
     */
    override fun createViewWithCorner(
        customMaterialView: NativeAdViews,
        embeddedMaterial: NativeAdData,
        corner: Float
    ): View? {
        return null
    }

    /**
     * Same null rule as above; getView builds a new ImageView on each call, and both setCorners
     * overloads are no-ops.
     */
    override fun getRootHolder(): RoundedImageHolder? {
        val ctx = SdkState.context ?: return null
        return object : RoundedImageHolder {
            override fun getView(): ImageView = ImageView(ctx)
            override fun setImageBitmapChangeListener(listener: ImageLoadListener) = Unit
            override fun setCorners(radius: Float) = Unit
            override fun setCorners(
                radius: Float,
                topLeft: Boolean,
                topRight: Boolean,
                bottomRight: Boolean,
                bottomLeft: Boolean
            ) = Unit
        }
    }
}
