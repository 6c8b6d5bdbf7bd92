/*
 * Each constant of this enum pairs a template name with a layout resource and a fixed aspect
 * ratio, and the shared methods find the ad's child views in an inflated view by fixed ids. Most
 * lookups use findViewById, so they return null when that id is not in the layout. f_wpp is the
 * only constant that overrides the media methods. Its media lookup casts and turns off animation,
 * and its fit type depends on the ratio passed in. The ad choice lookup chains into the media
 * lookup, so an override of getMediaView also changes how the ad choice view is found.
 */
package com.gardavio.android.armada.core

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.gardavio.android.armada.R
import com.gardavio.android.armada.shimmer.ArmadaGleamView

enum class MaterialTemplate : NativeAdBinder {

    f_bn {
        override fun getTemplateName() = "feeds_banner"
        override fun getLayoutId() = R.layout.feeds_strip_material_layout
        // Aspect ratios differ by constant, from 6.4 for im_kb_bn down to 0.67 for f_wpp, which is
        // the only value below 1.
        override fun getAspectRatio() = 1.90f
    },
    f_str_v2 {
        override fun getTemplateName() = "feeds_strip_v2"
        override fun getLayoutId() = R.layout.feeds_stripe_v2_material_layout
        override fun getAspectRatio() = 1.5142857f
    },
    f_bt {
        override fun getTemplateName() = "full_bottom"
        override fun getLayoutId() = R.layout.full_bottom_material_layout
        override fun getAspectRatio() = 1.90f
    },
    f_v2 {
        override fun getTemplateName() = "full_v2"
        override fun getLayoutId() = R.layout.full_v2_material_layout
        override fun getAspectRatio() = 1.90f
    },
    f_v5 {
        override fun getTemplateName() = "full_v5"
        override fun getLayoutId() = R.layout.full_v5_material_layout
        override fun getAspectRatio() = 1.90f
    },
    f_v5_w_l_ic {
        override fun getTemplateName() = "full_v5_with_large_icon"
        override fun getLayoutId() = R.layout.full_v5_with_large_icon_ad_layout
        override fun getAspectRatio() = 1.90f
    },
    f_v6 {
        override fun getTemplateName() = "full_v6"
        override fun getLayoutId() = R.layout.full_v6_material_layout
        override fun getAspectRatio() = 1.90f
    },
    f_v7_w_l_ic {
        override fun getTemplateName() = "full_v7_with_large_icon"
        override fun getLayoutId() = R.layout.full_v7_with_large_icon_material_layout
        override fun getAspectRatio() = 1.90f
    },
    dl_st_sm {
        override fun getTemplateName() = "dialog_style_small"
        override fun getLayoutId() = R.layout.dialog_style_small_layout
        override fun getAspectRatio() = 1.90f
    },
    dl_st_sm_v4 {
        override fun getTemplateName() = "dialog_style_small_v4"
        override fun getLayoutId() = R.layout.dialog_style_small_v4_layout
        override fun getAspectRatio() = 1.90f
    },
    dl_st_l_cta_lo {
        override fun getTemplateName() = "dialog_style_large_cta_layout"
        override fun getLayoutId() = R.layout.dialog_style_large_cta_layout
        override fun getAspectRatio() = 1.90f
    },
    im_kb_bn {
        override fun getTemplateName() = "ime_keyboard_banner"
        override fun getLayoutId() = R.layout.fluyt_banner_layout
        override fun getAspectRatio() = 6.4f
    },
    im_kb_bn_56_b {
        override fun getTemplateName() = "ime_keyboard_banner_56_b"
        override fun getLayoutId() = R.layout.fluyt_banner_layout_56_b
        override fun getAspectRatio() = 6f
    },
    f_bn_60 {
        override fun getTemplateName() = "feeds_banner_60"
        override fun getLayoutId() = R.layout.feeds_strip_layout_60
        override fun getAspectRatio() = 6f
    },
    f_scr_2 {
        override fun getTemplateName() = "full_screen_2"
        override fun getLayoutId() = R.layout.full_screen_ad_layout_2
        override fun getAspectRatio() = 1.0f
    },
    f_scr_4 {
        override fun getTemplateName() = "full_screen_4"
        override fun getLayoutId() = R.layout.full_screen_ad_layout_4
        override fun getAspectRatio() = 1.91f
    },
    f_scr_5 {
        override fun getTemplateName() = "full_screen_5"
        override fun getLayoutId() = R.layout.full_screen_ad_layout_5
        override fun getAspectRatio() = 1.91f
    },
    f_scr_pt_1 {
        override fun getTemplateName() = "full_screen_poster_1"
        override fun getLayoutId() = R.layout.full_screen_poster_layout_1
        override fun getAspectRatio() = 1.91f
    },
    f_scr_pt_2 {
        override fun getTemplateName() = "full_screen_poster_2"
        override fun getLayoutId() = R.layout.full_screen_poster_layout_2
        override fun getAspectRatio() = 1.91f
    },
    f_scr_tc {
        override fun getTemplateName() = "full_screen_tc"
        override fun getLayoutId() = R.layout.full_screen_tc
        override fun getAspectRatio() = 1.91f
    },
    /**
     * Unlike the other constants, this one replaces both getMediaView and applyMediaFitType.
     */
    f_wpp {
        override fun getTemplateName() = "full_wallpaper"
        override fun getLayoutId() = R.layout.full_wallpaper
        override fun getAspectRatio() = 0.67f

        // The cast on the raw lookup throws if R.id.banner is absent or is not an ArmadaMdView,
        // where the base lookup would return null; each call also sets animation off on the found
        // view.
        override fun getMediaView(materialView: View): ArmadaMdView =
            (materialView.findViewById<View>(R.id.banner) as ArmadaMdView).apply {
                setNeedAnimation(false)
            }

        // The fit type is chosen only by whether ratio is strictly above 1: 1.91 gives 1, while
        // 1.0 and 0.67 both give 0.
        override fun applyMediaFitType(materialView: View, ratio: Float) {
            (materialView.findViewById<View>(R.id.banner) as ArmadaMdView).apply {
                if (ratio > 1.0f) setFitType(1)
                else setFitType(0)
            }
        }
    };

    /**
     * Every constant must supply this string, since the enum declares it abstract.
     */
    abstract fun getTemplateName(): String

    /**
     * The layout's own R.id.ad_choice is tried first and the media view's is used only if that is
     * null; the result is null when both are absent. For f_wpp the fallback goes through its
     * override, so it also turns off animation and throws if the banner is missing.
     */
    override fun getAdChoiceView(materialView: View): View? {
        // Falls back to the media view's own ad choice view
        return materialView.findViewById<View>(R.id.ad_choice) ?: getMediaView(materialView)?.getAdChoiceView()
    }

    /**
     * All constants except f_wpp keep this empty default, so calling it on them changes nothing.
     */
    open fun applyMediaFitType(materialView: View, ratio: Float) {
        // no-op
    }

    override fun getCTATextView(materialView: View): TextView? {
        return materialView.findViewById(R.id.cta_text)
    }

    override fun getFlurryBrandLogo(materialView: View): ImageView? {
        return materialView.findViewById(R.id.flurry_brand_logo)
    }

    override fun getOptIconView(materialView: View): ImageView? {
        return materialView.findViewById(R.id.opt_out_icon)
    }

    /**
     * Returns the same view as findAdTagView, which it calls directly.
     */
    fun getAdTagView(view: View): View? = findAdTagView(view)

    fun getShimmerView(adView: View) = adView.findViewById<ArmadaGleamView>(R.id.cta_shimmer)

    /**
     * The title bar is looked up as a plain View, so callers get no TextView typing here.
     */
    fun getTitleBar(materialView: View) = materialView.findViewById<View>(R.id.title_bar)

    fun findAdTagView(adView: View): TextView? = adView.findViewById(R.id.tag)

    override fun getCTAView(materialView: View): TextView? = materialView.findViewById(R.id.cta)

    override fun getDescriptionView(materialView: View): TextView? =
        materialView.findViewById(R.id.description)

    override fun getIconView(materialView: View): ImageView? = materialView.findViewById(R.id.icon)

    /**
     * f_wpp replaces this nullable lookup with a casting one that throws instead of returning
     * null.
     */
    override fun getMediaView(materialView: View): ArmadaMdView? =
        materialView.findViewById(R.id.banner)

    override fun getTitleView(materialView: View): TextView? = materialView.findViewById(R.id.title)
}
