/*
 * Wraps the renderer's rounded image holder in a FrameLayout declared in XML. The first setter
 * call fetches the holder from the NativeAdRenderer and gives it the corner settings read from
 * XML. It then sizes the holder to this container's layout width and height and adds it as a
 * child. Later calls reuse that holder whatever renderer they pass, and each public setter just
 * forwards its arguments to it.
 */
package com.gardavio.android.armada.compat

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import com.gardavio.android.armada.api.ImageLoadListener
import com.gardavio.android.armada.api.NativeAdRenderer
import com.gardavio.android.armada.api.RoundedImageHolder

class ArmadaImgViewCompat : FrameLayout {
    /**
     * The corner fields come only from XML and are applied once, when the holder is first
     * resolved. All four corners default to rounded, and the radius defaults to 0.
     */
    private var cornerRadius: Float = 0f
    private var materialView: RoundedImageHolder? = null
    private var cornerOnLeftTop: Boolean = true
    private var cornerOnRightTop: Boolean = true
    private var cornerOnLeftBottom: Boolean = true
    private var cornerOnRightBottom: Boolean = true

    constructor(context: Context) : super(context)
    
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        readAttributes(context, attrs)
    }
    
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        readAttributes(context, attrs)
    }
    
    private fun readAttributes(context: Context, attrs: AttributeSet?) {
        val types = context.obtainStyledAttributes(attrs, R.styleable.ArmadaImgViewCompat)
        // Read as a dimension, so a dp value in XML arrives here already converted to pixels.
        cornerRadius = types.getDimension(R.styleable.ArmadaImgViewCompat_fluytCornerRadius, 0f)
        cornerOnLeftTop = types.getBoolean(R.styleable.ArmadaImgViewCompat_fluytCornerOnLeftTop, true)
        cornerOnRightTop = types.getBoolean(R.styleable.ArmadaImgViewCompat_fluytCornerOnRightTop, true)
        cornerOnLeftBottom = types.getBoolean(R.styleable.ArmadaImgViewCompat_fluytCornerOnLeftBottom, true)
        cornerOnRightBottom = types.getBoolean(R.styleable.ArmadaImgViewCompat_fluytCornerOnRightBottom, true)
        types.recycle()
    }

    /**
     * Radius-only variant; which corners it rounds is left to the holder's own setCorners.
     */
    fun setCorners(cornerRadius: Float, fluyt: NativeAdRenderer) {
        fluyt.run {
            resolveImageView().setCorners(cornerRadius)
        }
    }

    fun setImageBitmapChangeListener(imageLoadListener: ImageLoadListener,fluyt: NativeAdRenderer){
        fluyt.run {
            resolveImageView().setImageBitmapChangeListener(imageLoadListener)
        }
    }

    /**
     * An extension on the renderer so that rootHolder can be read here. This container must
     * already have layout params, which it gets once it has a parent, or reading their width
     * throws.
     */
    private fun NativeAdRenderer.resolveImageView(): RoundedImageHolder {
        if (materialView == null) {
            materialView = rootHolder
            materialView?.run {
                setCorners(cornerRadius, cornerOnLeftTop, cornerOnRightTop, cornerOnLeftBottom, cornerOnRightBottom)
                val compatLayoutParams = layoutParams
                view.layoutParams =
                    ViewGroup.LayoutParams(compatLayoutParams.width, compatLayoutParams.height)
                this@ArmadaImgViewCompat.addView(view)
            }
        }
        // Throws when the renderer's rootHolder was null. materialView then stays null, so the
        // next call tries again.
        return materialView
                ?: throw NullPointerException("null cannot be cast to non-null type com.gardavio.android.armada.api.IMaterialImageView")
    }

    fun setCorners(
        cornerRadius: Float,
        on_left_top: Boolean,
        on_right_top: Boolean,
        on_left_bottom: Boolean,
        on_right_bottom: Boolean,
        fluyt: NativeAdRenderer) {
        fluyt.run {
            resolveImageView().setCorners(cornerRadius, on_left_top, on_right_top, on_left_bottom, on_right_bottom)
        }
    }
}
