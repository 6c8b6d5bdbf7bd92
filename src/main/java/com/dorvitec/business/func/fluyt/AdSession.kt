/*
 * Holds the state of one ad session: the ad object, two resettable listeners, an optional deferred
 * ad, and weak references to views and context. release drops all of it at once: both listeners
 * are reset before being nulled and the deferred ad is cancelled, so events that arrive afterwards
 * reach no caller.
 */
package com.dorvitec.business.func.fluyt

import android.content.Context
import android.view.ViewGroup

import com.gardavio.android.armada.api.NativeAdViews
import com.gardavio.android.armada.compat.ArmadaViewCompat

import java.lang.ref.WeakReference

class AdSession(
    sessionId: Int,
    private var displayListener: ResettableAdCallback?,
    private var loadListener: ResettableAdLoadCallback?,
    private var ad: BootCallbacks.FluytAd?
) {
    private var deferredAd: DeferredAd? = null

    private var bannerViewRef: WeakReference<ArmadaViewCompat>? = null

    private var materialViewRef: WeakReference<WKBaseMaterialViewCompat?>? = null
    private var nativeAdViews: NativeAdViews? = null
    private var containerRef: WeakReference<ViewGroup>? = null

    private var contextRef: WeakReference<Context>? = null

    /**
     * The cast to T is unchecked, so a wrong T fails only where the caller uses the result. After
     * release it returns null.
     */
    fun <T : BootCallbacks.FluytAd?> getAd(): T {
        return ad as T;
    }

    fun release() {
        ad = null

        displayListener?.apply {
            reset()
            displayListener = null
        }

        loadListener?.apply {
            reset()
            loadListener = null
        }

        deferredAd?.apply {
            cancel()
        }

        contextRef?.clear()

        bannerViewRef?.clear()

        materialViewRef?.clear()

        nativeAdViews?.apply {
            nativeAdViews = null
        }

        containerRef?.clear()
    }
}
