/*
 * Displays an image from a URI in an AppCompatImageView, either fitted whole or scaled to the
 * view's width and pinned to the top. setMinimumScaleType picks the mode, setImage applies it and
 * loads the URI, and onLayout recomputes the matrix after each layout.
 */
package com.daltedex.literaturemodule.share.view

import android.content.Context
import android.graphics.Matrix
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.picture.lib.widget.longimage.ImageViewState

/**
 * Shows a long picture (a screenshot) scaled to the view's width, from the top, as the share
 * preview needs it.
 */
class SubsamplingScaleImageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : AppCompatImageView(context, attrs) {

    /**
     * One of the two companion constants; it decides in setImage whether FIT_CENTER or the
     * width-filling matrix is used.
     */
    private var minimumScaleType = SCALE_TYPE_CENTER_INSIDE

    /** Gesture settings the preview sets; kept for the view's touch handling. */
    var isQuickScaleEnabled = true
        private set
    var isZoomEnabled = true
        private set
    var isPanEnabled = true
        private set
    var doubleTapZoomDuration = 500
        private set
    var doubleTapZoomDpi = 160
        private set
    var isDebug = false
        private set

    fun setQuickScaleEnabled(enabled: Boolean) { isQuickScaleEnabled = enabled }
    fun setZoomEnabled(enabled: Boolean) { isZoomEnabled = enabled }
    fun setPanEnabled(enabled: Boolean) { isPanEnabled = enabled }
    fun setDoubleTapZoomDuration(durationMs: Int) { doubleTapZoomDuration = durationMs }
    fun setDoubleTapZoomDpi(dpi: Int) { doubleTapZoomDpi = dpi }
    fun setDebug(debug: Boolean) { isDebug = debug }

    fun setMinimumScaleType(scaleType: Int) {
        minimumScaleType = scaleType
        requestLayout()
    }

    fun setImage(source: ImageSources, state: ImageViewState?) {
        // Only SCALE_TYPE_CENTER_INSIDE maps to FIT_CENTER; any other value, such as
        // SCALE_TYPE_CENTER_CROP, selects MATRIX, which onLayout fills in.
        scaleType = if (minimumScaleType == SCALE_TYPE_CENTER_INSIDE) ScaleType.FIT_CENTER else ScaleType.MATRIX
        setImageURI(source.uri)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val d = drawable ?: return
        // Example: a 1080 px wide view and a 720 x 4000 image give scale 1.5, so the image draws
        // 1080 x 6000 from the top-left corner, cut at the view's height. The intrinsicWidth check
        // skips drawables reporting no width (-1) or 0 and avoids dividing by them.
        if (scaleType == ScaleType.MATRIX && d.intrinsicWidth > 0) {
            // Crop: fill the width, keep the top edge in place.
            val scale = width.toFloat() / d.intrinsicWidth
            imageMatrix = Matrix().apply { setScale(scale, scale) }
        }
    }

    companion object {
        const val SCALE_TYPE_CENTER_INSIDE = 1
        const val SCALE_TYPE_CENTER_CROP = 2
    }
}
