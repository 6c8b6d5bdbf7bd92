/*
 * Switches a view between edge-to-edge and its own horizontal insets, depending on whether the
 * native material is full-bleed. Each apply method records the view's start and end padding and
 * its margins the first time it runs. Later calls either zero the horizontal padding and margins
 * or restore them from that record, leaving top and bottom as they are. applyPadding and
 * applyBannerPadding keep separate records, so one delegate serves one container and one banner; a
 * delegate reused for another view would restore the first view's values. Layout params are
 * reassigned only when the margins differ, since assigning them requests a new layout.
 */
package com.dorvitec.business.func.fluyt

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup

import androidx.core.view.ViewCompat

import com.gardavio.android.armada.api.FullBleedMaterial
import com.gardavio.android.armada.api.NativeAdData

class BorderDelegate {

    private var paddingRect: Rect? = null
    private var defaultPaddingRect: Rect? = null

    /**
     * Copies the four margins into a new Rect; params that carry no margins give all zeros.
     */
    private fun toMarginRect(params: ViewGroup.LayoutParams): Rect {
        val marginRect = Rect()
        if (params !is ViewGroup.MarginLayoutParams) return marginRect
        val margin = params
        marginRect.left = margin.leftMargin
        marginRect.top = margin.topMargin
        marginRect.right = margin.rightMargin
        marginRect.bottom = margin.bottomMargin
        return marginRect
    }


    private var bannerPaddingRect: Rect? = null
    private var bannerMarginRect: Rect? = null

    fun applyBannerPadding(banner: View, material: NativeAdData) {
        // Recorded only on the first call, so later calls restore from that first state even after
        // a full-bleed pass zeroed it. Only start and end are read; top and bottom are kept.
        if (bannerPaddingRect == null) {
            bannerPaddingRect = Rect()
            bannerPaddingRect!!.left = ViewCompat.getPaddingStart(banner)
            bannerPaddingRect!!.right = ViewCompat.getPaddingEnd(banner)
        }
        // Margins are recorded once as well, from the layout params the banner has on that first
        // call.
        if (bannerMarginRect == null) {
            bannerMarginRect = Rect()
            bannerMarginRect = toMarginRect(banner.layoutParams)
        }


        if (material is FullBleedMaterial) {
            // Full-bleed materials drop the horizontal padding and margins.
            banner.setPadding(0, banner.paddingTop, 0, banner.paddingBottom)
            val lp = banner.layoutParams
            if (lp is ViewGroup.MarginLayoutParams) {
                // Example: recorded margins 8,4,8,4 give the target 0,4,0,4. A banner still at
                // 8,4,8,4 gets new margins, while a second full-bleed call finds 0,4,0,4 and
                // leaves the params alone.
                if (Rect(
                        0,
                        bannerMarginRect!!.top,
                        0,
                        bannerMarginRect!!.bottom
                    ) != toMarginRect(
                        lp
                    )
                ) {
                    run { lp.setMargins(0, bannerMarginRect!!.top, 0, bannerMarginRect!!.bottom) }
                    banner.layoutParams = lp
                }
            }
        } else {
            // Example: a banner first seen with start 16 and end 16 gets start and end 16 back
            // after a full-bleed pass, its top and bottom unchanged.
            banner.setPadding(
                bannerPaddingRect!!.left,
                banner.paddingTop,
                bannerPaddingRect!!.right,
                banner.paddingBottom
            )
            val lp = banner.layoutParams
            if (lp is ViewGroup.MarginLayoutParams) {
                // Restores all four recorded margins, but only when the current ones differ.
                if (toMarginRect(lp) != bannerMarginRect) {
                    run {
                        lp.setMargins(
                            bannerMarginRect!!.left,
                            bannerMarginRect!!.top,
                            bannerMarginRect!!.right,
                            bannerMarginRect!!.bottom
                        )
                    }
                    banner.layoutParams = lp
                }
            }
        }
    }


    /**
     * Same steps as applyBannerPadding, applied to the given view (usually the container frame)
     * with its own records.
     */
    fun applyPadding(view: View, material: NativeAdData) {
        if (paddingRect == null) {
            paddingRect = Rect()
            paddingRect?.apply {
                left = ViewCompat.getPaddingStart(view)
                right = ViewCompat.getPaddingEnd(view)
            }
        }

        // Despite its name, this record holds the view's margins, read once through toMarginRect.
        if (defaultPaddingRect == null) {
            val lp = view.layoutParams
            defaultPaddingRect = toMarginRect(lp)
        }

        if (material is FullBleedMaterial) {
            // Full-bleed materials drop the horizontal padding and margins.
            view.setPadding(0, view.paddingTop, 0, view.paddingBottom)
            val lp = view.layoutParams
            if (lp is ViewGroup.MarginLayoutParams) {
                if (Rect(
                        0,
                        defaultPaddingRect!!.top,
                        0,
                        defaultPaddingRect!!.bottom
                    ) != toMarginRect(
                        lp
                    )
                ) {
                    run { lp.setMargins(0, defaultPaddingRect!!.top, 0, defaultPaddingRect!!.bottom) }
                    view.layoutParams = lp
                }
            }
        } else {
            // Restores the start and end padding captured on the first call; top and bottom stay
            // as they currently are.
            view.setPadding(
                paddingRect!!.left,
                view.paddingTop,
                paddingRect!!.right,
                view.paddingBottom
            )
            val lp = view.layoutParams
            if (lp is ViewGroup.MarginLayoutParams) {
                // Example: margins first seen as 12,0,12,0 and zeroed by a full-bleed pass to
                // 0,0,0,0 differ from the record, so 12,0,12,0 are set back.
                if (toMarginRect(lp) != defaultPaddingRect) {
                    run {
                        lp.setMargins(
                            defaultPaddingRect!!.left,
                            defaultPaddingRect!!.top,
                            defaultPaddingRect!!.right,
                            defaultPaddingRect!!.bottom
                        )
                    }
                    view.layoutParams = lp
                }
            }
        }
    }
}
