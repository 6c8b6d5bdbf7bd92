/*
 * Overlays the view's normal content with a rounded rectangle filled by a sliding linear gradient
 * while shimmering is on. One Paint is shared with a GleamDrawer: size changes rebuild the
 * gradient, each draw lets the drawer set or clear the shader and shift it, and setGradientX moves
 * the gradient and forces a redraw.
 */
package com.gardavio.android.armada.shimmer

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.gardavio.android.armada.R

class ArmadaGleamView : View {

    private val paintLazy = lazy(PaintFactory)
    private val paint: Paint by paintLazy
    /**
     * Building the drawer reads paint, so the lazy Paint is created while the view is being
     * constructed.
     */
    private val gleamDrawer = GleamDrawer(this, paint)

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * updateShader runs before super.draw so that the overlay drawn after the content uses this
     * frame's offset.
     */
    override fun draw(canvas: Canvas) {
        gleamDrawer.updateShader()
        super.draw(canvas)
        if (gleamDrawer.isShimmering) {
            val cornerSize = resources.getDimension(R.dimen.ad_corner)
            canvas.drawRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), cornerSize, cornerSize, paint)
        }
    }

    fun getGradientX(): Float {
        return gleamDrawer.translateX
    }

    fun setGradientX(value: Float) {
        gleamDrawer.translateX = value
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        gleamDrawer.prepare()
    }

    fun setAnimationSetupCallback(callback: GleamDrawer.AnimationSetupCallback) {
        gleamDrawer.setAnimationSetupCallback(callback)
    }

    fun setShimmering(isShimmering: Boolean) {
        gleamDrawer.isShimmering = isShimmering
    }

    private object PaintFactory : () -> Paint {
        override fun invoke(): Paint {
            return Paint()
        }
    }
}
