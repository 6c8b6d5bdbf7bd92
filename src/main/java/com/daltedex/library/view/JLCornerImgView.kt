/*
 * An ImageView that clips its content to a rounded rectangle with its own radius for each corner.
 * setCorner gives all four corners one radius; setHalfCorner gives both right corners the first
 * argument and both left corners the second. Either setter, like a size change, drops the cached
 * path, and onDraw rebuilds it lazily before drawing the image.
 */
package com.daltedex.library.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * 支持自定义圆角大小的图片
 */
class JLCornerImgView @JvmOverloads constructor(
    context: Context,
    set: AttributeSet?,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, set, defStyleAttr) {
    private var topLeftRadius = 0f
    private var bottomLeftRadius = 0f
    private var topRightRadius = 0f
    private var bottomRightRadius = 0f
    private var halfCorner = false
    private var cornerRadius = 0f
    private var clipPath: Path? = null

    /**
     * The path is built only when every radius is smaller than both the width and the height.
     * Otherwise clipPath stays null and onDraw draws without clipping. Each corner is a quadratic
     * curve controlled by the corner point.
     */
    private fun buildClipPath() {
        val width = width.toFloat()
        val height = height.toFloat()
        if (width > topLeftRadius && width > bottomLeftRadius && width > topRightRadius && width > bottomRightRadius
            && height > topLeftRadius && height > bottomLeftRadius && height > topRightRadius && height > bottomRightRadius
        ) {
            clipPath = Path().apply {
                reset()
                // The outline is traced clockwise from the end of the top-left curve, with one
                // quadTo per corner.
                moveTo(topLeftRadius, 0f)
                lineTo(width - topRightRadius, 0f)
                quadTo(width, 0f, width, topRightRadius)
                lineTo(width, height - bottomRightRadius)
                quadTo(width, height, width - bottomRightRadius, height)
                lineTo(bottomLeftRadius, height)
                quadTo(0f, height, 0f, height - bottomLeftRadius)
                lineTo(0f, topLeftRadius)
                quadTo(0f, 0f, topLeftRadius, 0f)
                close()
            }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Old bounds would clip wrongly, so the path is dropped and rebuilt on the next draw.
        clipPath = null
    }

    override fun onDraw(canvas: Canvas) {
        // Clipping depends only on cornerRadius. setHalfCorner stores its first argument there, so
        // a zero first argument disables clipping even when the second one is positive.
        if (cornerRadius > 0) {
            if (clipPath == null) {
                buildClipPath()
            }
            clipPath?.let { canvas.clipPath(it) }
        }
        super.onDraw(canvas)
    }

    fun setCorner(radius: Float) {
        // Returns early only when the same uniform radius is already set. A previous half-corner
        // setup always forces new radii.
        if (this.cornerRadius == radius && !halfCorner) {
            return
        }
        topLeftRadius = radius
        bottomLeftRadius = radius
        topRightRadius = radius
        bottomRightRadius = radius
        halfCorner = false
        cornerRadius = radius
        clipPath = null
    }

    fun setHalfCorner(topRadius: Float, bottomRadius: Float) {
        // Compares against the stored first argument (cornerRadius) and the stored second one
        // (bottomLeftRadius) and returns early only if both match while in half-corner mode.
        if (this.cornerRadius == topRadius && bottomLeftRadius == bottomRadius && halfCorner) {
            return
        }
        topLeftRadius = bottomRadius
        bottomLeftRadius = bottomRadius
        topRightRadius = topRadius
        bottomRightRadius = topRadius
        halfCorner = true
        cornerRadius = topRadius
        clipPath = null
    }
}
