/*
 * Lazily wraps the renderer's media view in a FrameLayout declared in XML. On the first setter
 * call it takes adView from the NativeAdRenderer and applies the fit type, corners and media style
 * read from XML. It then sizes the view to this container and adds it as a child. Unlike the image
 * variant, corners default to off and a null adView is tolerated: the call does nothing and the
 * next one tries again.
 */
package com.gardavio.android.armada.compat

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import com.gardavio.android.armada.api.AdMaterialView
import com.gardavio.android.armada.api.LoadFlags
import com.gardavio.android.armada.api.NativeAdData
import com.gardavio.android.armada.api.NativeAdRenderer

class ArmadaMdViewCompat : FrameLayout {

    private var cornerRadius: Float = 0f
    private var cornerOnLeftTop: Boolean = false
    private var cornerOnRightTop: Boolean = false
    private var cornerOnLeftBottom: Boolean = false
    private var cornerOnRightBottom: Boolean = false
    private var materialView: AdMaterialView? = null
    /**
     * Used when no fitType attribute is set, and passed on to the view unchanged.
     */
    private var fitType: Int = 1
    /**
     * Read from the mediaStyle attribute and applied only once, at first resolve; no public setter
     * changes it later.
     */
    private var mediaStyle: Int = LoadFlags.INSTANCE.flagOff
    
    constructor(context: Context) : super(context)
    
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        readAttributes(context, attrs)
    }
    
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        readAttributes(context, attrs)
    }
    
    private fun readAttributes(context: Context, attrs: AttributeSet?) {
        val types = context.obtainStyledAttributes(attrs, R.styleable.ArmadaMdViewCompat)
        cornerRadius = types.getDimension(R.styleable.ArmadaMdViewCompat_fluytCornerRadius, 0f)
        cornerOnLeftTop = types.getBoolean(R.styleable.ArmadaMdViewCompat_fluytCornerOnLeftTop, false)
        cornerOnRightTop = types.getBoolean(R.styleable.ArmadaMdViewCompat_fluytCornerOnRightTop, false)
        cornerOnLeftBottom = types.getBoolean(R.styleable.ArmadaMdViewCompat_fluytCornerOnLeftBottom, false)
        cornerOnRightBottom = types.getBoolean(R.styleable.ArmadaMdViewCompat_fluytCornerOnRightBottom, false)
        fitType = types.getInt(R.styleable.ArmadaMdViewCompat_fitType, 1)
        mediaStyle = types.getInt(R.styleable.ArmadaMdViewCompat_mediaStyle, LoadFlags.INSTANCE.flagOff)
        types.recycle()
    }

    fun setCorners(
        cornerRadius: Float,
        on_left_top: Boolean,
        on_right_top: Boolean,
        on_left_bottom: Boolean,
        on_right_bottom: Boolean,
        fluyt: NativeAdRenderer) {
        fluyt.run {
            resolveMaterialView()?.setCorners(cornerRadius, on_left_top, on_right_top, on_left_bottom, on_right_bottom)
        }
    }
    
    fun setEmbeddedMaterial(data: NativeAdData, fluyt: NativeAdRenderer) {
        fluyt.run {
            resolveMaterialView()?.setEmbeddedMaterial(data)
        }
    }
    
    /**
     * Resolving first applies the XML fit type, then this call overrides it on the view. The
     * fitType field keeps the XML value.
     */
    fun setFitType(fitType: Int, fluyt: NativeAdRenderer) {
        fluyt.run {
            resolveMaterialView()?.setFitType(fitType)
        }
    }
    
    /**
     * This container must have layout params, meaning a parent, by the first call that finds a
     * non-null adView.
     */
    private fun NativeAdRenderer.resolveMaterialView(): AdMaterialView? {
        if (materialView == null) {
            materialView = this.adView
            materialView?.run {
                setFitType(this@ArmadaMdViewCompat.fitType)
                setCorners(this@ArmadaMdViewCompat.cornerRadius, cornerOnLeftTop, cornerOnRightTop, cornerOnLeftBottom, cornerOnRightBottom)
                setMediaStyle(mediaStyle)
                val compatLayoutParams = layoutParams
                view.layoutParams =
                    ViewGroup.LayoutParams(compatLayoutParams.width, compatLayoutParams.height)
                this@ArmadaMdViewCompat.addView(view)
            }
        }
        return materialView
    }
}
