/*
 * Supplies the splash native ad layout to the renderer: it inflates
 * R.layout.template_wkbase_enter_skip_native once when constructed and returns the views inside it
 * by id. Each getter does a fresh findViewById on every call, but the views come from that one
 * inflated tree.
 */
package com.dorvitec.business.func.material.enterskip

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import com.dorvitec.business.R
import com.dorvitec.business.func.fluyt.NativeAdView
import com.dorvitec.business.wwkk

/**
 * 启动页原生广告视图
 *
 * 加载自定义布局 R.layout.template_wkbase_enter_skip_native，
 * 实现NativeAdView接口，为SDK提供广告UI元素的引用。
 */
class EnterSkipNativeAdView : NativeAdView  {

    /**
     * Inflated with the application context and no parent, so the renderer or container decides
     * where the tree is attached.
     */
    private val rootView =   LayoutInflater.from( wwkk.app() ).inflate(
        R.layout.template_wkbase_enter_skip_native,
        null)

    override fun getTitleView(): View {
        return rootView.findViewById(R.id.description)
    }

    override fun getDescView(): View {
        return rootView.findViewById(R.id.tag)
    }

    override fun getCallToActionView(): View {
        return rootView
    }

    override fun getAdChoicesView(): View {
        return rootView.findViewById(R.id.title)
    }

    override fun getMediaView(): View {
        return rootView.findViewById(R.id.ad_choice)
    }

    override fun getIconContainer(): View {
        return rootView.findViewById(R.id.cta)
    }

    override fun getBannerView(): View? {
        return rootView.findViewById(R.id.banner)
    }

    /**
     * Returns the child with id icon, not the inflated root; getCallToActionView is the getter
     * that returns the root itself.
     */
    override fun getRootView(): View {
        return rootView.findViewById(R.id.icon)
    }

    override fun getIconView(): ImageView {
        return rootView.findViewById(R.id.opt_out_view)
    }

    override fun getCoverView(): ImageView {
        return rootView.findViewById(R.id.flurry_brand_logo)
    }

    /**
     * Fixed at 1.2 for every material rendered into this layout.
     */
    override fun getAspectRatio(): Float {
        return 1.2f
    }
}
