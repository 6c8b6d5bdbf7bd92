/*
 * Measures how long one ad view stays at least half visible and reports the total once. start
 * stores the view, registers a pre-draw listener and samples at once. Each sample opens a visible
 * span in visibleSince, or adds a closed span to visibleTotal. finish acts only on its first call:
 * it samples, closes any open span, detaches the listener and sends AD_VIEWABILITY with the ad
 * space, the placement id and the milliseconds.
 */
package com.gardavio.android.armada.utility

import android.graphics.Rect
import android.view.View
import com.gardavio.android.armada.core.BaseAdMaterial
import com.gardavio.android.armada.sdk.ArmadaManager

/**
 * Viewability session of one shown ad view: from start to finish it measures how long the view was
 * on screen (at least half of it visible) and reports that once, as AD_VIEWABILITY.
 */
class OMSession private constructor(private val material: BaseAdMaterial) {

    private var view: View? = null
    private var visibleSince = 0L
    private var visibleTotal = 0L
    private var finished = false

    private val listener = android.view.ViewTreeObserver.OnPreDrawListener {
        sample()
        true
    }

    fun start(adView: View) {
        view = adView
        adView.viewTreeObserver.addOnPreDrawListener(listener)
        sample()
    }

    private fun sample() {
        val v = view ?: return
        val now = TimeUtils.getTimeMillis()
        val rect = Rect()
        // Half visible: a 100x200 view with a 100x100 visible rect gives 20000 >= 20000, so it
        // counts; Long products keep large sizes from overflowing Int.
        val visible = v.isShown && v.getGlobalVisibleRect(rect) &&
            rect.width().toLong() * rect.height() * 2 >= v.width.toLong() * v.height && v.width > 0
        if (visible && visibleSince == 0L) {
            visibleSince = now
        } else if (!visible && visibleSince != 0L) {
            visibleTotal += now - visibleSince
            visibleSince = 0L
        }
    }

    fun finish() {
        if (finished) return
        // Set before anything else, so a repeated finish returns at once and the event goes out
        // once.
        finished = true
        sample()
        if (visibleSince != 0L) {
            visibleTotal += TimeUtils.getTimeMillis() - visibleSince
            visibleSince = 0L
        }
        view?.viewTreeObserver?.removeOnPreDrawListener(listener)
        view = null
        val params = HashMap<String, Any>()
        params["ad_space"] = material.adSpace
        params["placement_id"] = material.placementId ?: ""
        params["visible_duration"] = visibleTotal
        ArmadaManager.eventListener?.trackEvent("AD_VIEWABILITY", params)
    }

    companion object {
        @JvmStatic
        fun create(material: BaseAdMaterial): OMSession = OMSession(material)
    }
}
