package com.dorvitec.business.func.fluyt

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.gardavio.android.armada.api.AdMaterialView
import com.gardavio.android.armada.api.NativeAdViews
import com.dorvitec.business.wwkk

/**
 * 原生广告视图包装器
 *
 * 实现 [NativeAdView] 接口，将调用转发给 Armada SDK 的 [NativeAdViews]。
 * 当 SDK 未提供媒体视图时，回退到通过 [setAdChoiceView] 设置的视图。
 *
 * @param baseAd Armada SDK提供的原生广告视图
 */
class FluytNativeAdWrapper(private val baseAd: NativeAdViews) : NativeAdView {

    companion object {
        // 默认长宽比 1.9:1
        private const val DEFAULT_ASPECT_RATIO = 1.9f
    }

    /** 媒体视图缺失时使用的回退视图 */
    private var adChoiceView: View? = null

    /**
     * 广告长宽比
     * 被包装对象实现了 [NativeAdView] 时使用其长宽比，否则使用默认值。
     */
    override fun getAspectRatio(): Float {
        // The cast only runs when hasAspectRatio() is true, so it cannot fail. Any other wrapped
        // view gets the fixed 1.9f.
        return if (hasAspectRatio()) (baseAd as NativeAdView).getAspectRatio() else DEFAULT_ASPECT_RATIO
    }

    override fun getTitleView(): View = baseAd.titleView

    override fun getDescView(): View = baseAd.descView

    override fun getCallToActionView(): View = baseAd.callToActionView

    override fun getAdChoicesView(): View = baseAd.adChoicesView

    /**
     * 获取媒体视图
     * 优先使用SDK提供的视图，如果不存在则回退到 [setAdChoiceView] 设置的视图。
     */
    override fun getMediaView(): View = baseAd.mediaView ?: adChoiceView!!

    override fun getIconContainer(): View = baseAd.iconContainer

    /**
     * 获取Banner大图视图
     *
     * 如果Banner是ViewGroup，将其中 [AdMaterialView] 类型子视图的LayoutParams设为MATCH_PARENT。
     */
    override fun getBannerView(): View? {
        val bannerView = baseAd.bannerView
        // 如果Banner是ViewGroup，遍历子视图修复LayoutParams
        if (bannerView is ViewGroup) {
            for (index in 0 until bannerView.childCount) {
                val child = bannerView.getChildAt(index)
                // Only AdMaterialView children are stretched. A child with null layoutParams is skipped
                // silently, and any other child is just logged.
                if (child is AdMaterialView) {  // 布局参数，确保子视图填满Banner
                    child.layoutParams?.apply {
                        width = ViewGroup.LayoutParams.MATCH_PARENT
                        height = ViewGroup.LayoutParams.MATCH_PARENT
                    }
                } else {
                    wwkk.logError("[Fluyt] Not found LayoutParam in mediaView" )
                }
            }
        }
        return bannerView

    }

    override fun getRootView(): View = baseAd.rootView

    override fun getIconView(): ImageView = baseAd.iconView

    override fun getCoverView(): ImageView = baseAd.coverView

    /**
     * 检查被包装的广告视图是否自带长宽比
     *
     * @return true 表示被包装对象实现了 [NativeAdView]，false 表示使用默认比例
     */
    fun hasAspectRatio(): Boolean {
        return baseAd is NativeAdView
    }

    /**
     * 设置媒体视图缺失时使用的回退视图
     *
     * @param adChoice AdChoices图标视图
     */
    fun setAdChoiceView(adChoice: View) {
        // getMediaView falls back to this view when baseAd.mediaView is null. If it was never set,
        // that call throws NullPointerException.
        adChoiceView = adChoice
    }
}
