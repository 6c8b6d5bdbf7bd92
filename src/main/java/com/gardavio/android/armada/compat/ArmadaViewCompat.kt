/*
 * Collects ad styling (text colors, drawables, a shimmer flag and an elevation) from library
 * resources and XML attributes. The NativeAdRenderer then builds its root ad view from that
 * styling. The root view is created on the first call to setShimmerParam or setRootViewCached,
 * sized to this container and added as its child, and later calls reuse it. Styling is passed as a
 * MaterialViewStyle whose getters read this class's fields, and setMaterialViewStyle writes the
 * same slots back, so both directions share one field-to-getter pairing.
 */
package com.gardavio.android.armada.compat

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import com.gardavio.android.armada.api.AdRootView
import com.gardavio.android.armada.api.MaterialViewStyle
import com.gardavio.android.armada.api.NativeAdRenderer
import com.gardavio.android.armada.api.ShimmerParam

open class ArmadaViewCompat : FrameLayout {

    /**
     * The Context-only constructor loads no defaults: colors stay 0, drawables stay null and
     * shimmer stays off.
     */
    private var adTitleTextColor: Int = 0
    private var adDescriptionTextColor: Int = 0
    private var adCtaTextColor: Int = 0
    private var adBackground: Drawable? = null
    private var adCtaBackground: Drawable? = null
    private var adIconBackground: Drawable? = null
    private var adTitleBarBackground: Drawable? = null
    private var adTagBackground: Drawable? = null
    private var adTagTextColor: Int = 0
    private var ctaShimmer: Boolean = false
    private var ctaElevation: Int = 0
    private var materialView: AdRootView? = null

    constructor(context: Context) : super(context)
    
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        readAttributes(context, attrs)
    }
    
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        readAttributes(context, attrs)
    }
    
    private fun readAttributes(context: Context, attrs: AttributeSet?) {
        val resources = context.resources
        // Library resources supply the defaults, and each XML attribute below overrides one only
        // when it is present.
        adTitleTextColor = resources.getColor(R.color.white_ad_text_color)
        adDescriptionTextColor = resources.getColor(R.color.white_ad_text_color)
        adCtaTextColor = resources.getColor(R.color.white_ad_cta_color)
        adBackground = resources.getDrawable(R.drawable.white_material_bg)
        adCtaBackground = resources.getDrawable(R.drawable.white_material_cta_bg)
        adTagBackground = resources.getDrawable(R.drawable.material_tag_bg)
        adTagTextColor = resources.getColor(R.color.material_tag_text_color)
        ctaShimmer = false
        ctaElevation = 0
        // The title bar and icon backgrounds have no resource default, so they stay null unless
        // XML sets them.
        if (attrs != null) {
            val types = context.obtainStyledAttributes(attrs, R.styleable.ArmadaViewCompat)
            adTitleTextColor = types.getColor(R.styleable.ArmadaViewCompat_adTitleTextColor, adTitleTextColor)
            adCtaTextColor = types.getColor(R.styleable.ArmadaViewCompat_adCtaTextColor, adCtaTextColor)
            adDescriptionTextColor = types.getColor(R.styleable.ArmadaViewCompat_adDescriptionTextColor, adDescriptionTextColor)
            
            // Drawable attributes are read as resource ids, so a literal color in XML gives id 0
            // and keeps the default. A reference to a color resource is still accepted through
            // resolveDrawable's color fallback.
            val resId = types.getResourceId(R.styleable.ArmadaViewCompat_adBackground, 0)
            adBackground = resolveDrawable(resources, resId, adBackground)
            adCtaBackground = resolveDrawable(resources, types.getResourceId(R.styleable.ArmadaViewCompat_adCtaBackground, 0), adCtaBackground)
            adIconBackground = resolveDrawable(resources, types.getResourceId(R.styleable.ArmadaViewCompat_adIconBackground, 0), adIconBackground)
            
            adTagBackground = resolveDrawable(resources, types.getResourceId(R.styleable.ArmadaViewCompat_adTag, 0), adTagBackground)
            adTagTextColor = types.getColor(R.styleable.ArmadaViewCompat_adTagTextColor, adTagTextColor)
            
            adTitleBarBackground = resolveDrawable(resources, types.getResourceId(R.styleable.ArmadaViewCompat_adTitleBarBackground, 0), adTitleBarBackground)

            ctaShimmer =  types.getBoolean(R.styleable.ArmadaViewCompat_ctaShimmer, false)
            // Elevation has to be a dimension resource reference; a literal value is not a
            // resource id, so it gives 0.
            ctaElevation = resolveDimension(resources, types.getResourceId(R.styleable.ArmadaViewCompat_ctaElevation, 0), 0)

            types.recycle()
        }
    }

    fun setShimmerParam(shimmerParam: ShimmerParam, fluyt: NativeAdRenderer) {
        fluyt.run {
            resolveMaterialView().setShimmerParam(shimmerParam)
        }
    }

    fun setRootViewCached(rootViewCached: Boolean, fluyt: NativeAdRenderer) {
        fluyt.run {
            resolveMaterialView().setRootViewCached(rootViewCached)
        }
    }

    /**
     * Each field takes the getter that resolveMaterialView's style returns it from, for example
     * paddingRight into adTitleTextColor. titleColor and descColor are not read, so the title bar
     * and icon backgrounds keep their values. Before the root view exists only the fields change,
     * and they are used when it is created; after that the style is also forwarded to the view.
     */
    fun setMaterialViewStyle(materialViewStyle: MaterialViewStyle) {
        adTitleTextColor = materialViewStyle.paddingRight
        adDescriptionTextColor = materialViewStyle.paddingBottom
        adCtaTextColor = materialViewStyle.paddingLeft
        adBackground = materialViewStyle.background
        adCtaBackground = materialViewStyle.pressedBackground
        adTagBackground = materialViewStyle.iconBackground
        adTagTextColor =  materialViewStyle.cornerRadius
        ctaShimmer = materialViewStyle.isRounded
        ctaElevation = materialViewStyle.paddingTop
        materialView?.apply {
            this.setMaterialViewStyle(materialViewStyle)
        }
    }
    
    /**
     * Tries the id as a drawable first, then as a color wrapped in a ColorDrawable, logging a
     * missing resource before moving to the next step. An id of 0 or below, or both lookups
     * failing, returns fallback.
     */
    private fun resolveDrawable(resources: Resources, resId: Int, fallback: Drawable?): Drawable? {
        if (resId > 0) {
            try {
                val drawable = resources.getDrawable(resId)
                if (drawable != null) {
                    return drawable
                }
            } catch (e: Resources.NotFoundException) {
                e.printStackTrace()
            }
            try {
                val color = resources.getColor(resId)
                return ColorDrawable(color)
            } catch (e: Resources.NotFoundException) {
                e.printStackTrace()
            }
        }
        return fallback
    }
    
    /**
     * Returns the dimension rounded to whole pixels, or fallback when the id is 0 or not found.
     */
    private fun resolveDimension(resources: Resources, resId: Int, fallback: Int): Int {
        if (resId > 0) {
            try {
            return  resources.getDimensionPixelSize(resId)
            } catch (e: Resources.NotFoundException) {
                e.printStackTrace()
            }
        }
        return fallback
    }
    
    /**
     * This container's layout params must already exist on the first call. If createMaterialView
     * returns null, nothing is added and the throw below fires, and the next call tries again.
     */
    private fun NativeAdRenderer.resolveMaterialView(): AdRootView {
        if (materialView == null) {
            // The getters read the fields when they are called, not when this object is created,
            // so a later setMaterialViewStyle is seen whenever the renderer reads this style
            // again.
            materialView = createMaterialView(object:MaterialViewStyle{
                override fun getPaddingTop() = ctaElevation
                override fun getPaddingLeft() = adCtaTextColor
                override fun getPaddingRight() = adTitleTextColor
                override fun getPaddingBottom() = adDescriptionTextColor

                override fun getBackground() = adBackground
                override fun getPressedBackground() = adCtaBackground
                override fun getIconBackground() = adTagBackground
                override fun getCornerRadius() = adTagTextColor

                override fun isRounded() = ctaShimmer

                override fun getTitleColor() = adTitleBarBackground
                override fun getDescColor() = adIconBackground

            })
            val view = materialView?.view
            // Size the material view like this compat container
            val compatLayoutParams = layoutParams
            view?.apply {
                layoutParams = ViewGroup.LayoutParams(compatLayoutParams.width, compatLayoutParams.height)
                this@ArmadaViewCompat.addView(this)
            }
        }
        return materialView ?: throw NullPointerException("null cannot be cast to non-null type com.gardavio.android.armada.api.IMaterialView")
    }

}
