/*
 * Draws a white speech bubble with a round marker centered under it. When a color is set, it also
 * draws a colored dot in the marker and a colored outline inside the bubble. onSizeChanged builds
 * both bubble paths from the view size and onDraw only paints them, so nothing is drawn until the
 * view has a size. Passing null to setModeSelected removes the color.
 */
package com.daltedex.literaturemodule.welfare.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import app.util.dimen.DimenUtils

class ReadingChallengeModeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
): View(context, attrs, defStyle) {

    private var viewWidth = 0f
    private var viewHeight = 0f
    private var centerX = 0f
    private var centerY = 0f
    private val outerRadius = DimenUtils.dpToPx(12).toFloat()
    private val innerRadius = DimenUtils.dpToPx(7).toFloat()
    private var selectedColor: Int? = null

    private var outerPath = Path()
    private var innerPath = Path()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = DimenUtils.dpToPx(2).toFloat()
    }
    private val strokeWidth = DimenUtils.dpToPx(2).toFloat()
    private val cornerRadius = DimenUtils.dpToPx(16).toFloat()
    private val tailHeight = DimenUtils.dpToPx(15).toFloat()

    // Rounded rectangle with a circle around (centerX, centerY) cut out of it.
    private fun buildBubblePath(left: Float, top: Float, right: Float, bottom: Float, radius: Float): Path {
        val path = Path()
        // Each corner is a quadratic curve with the corner point as its control point, which
        // approximates a round corner of cornerRadius.
        path.moveTo(left + cornerRadius, top)
        path.lineTo(right - cornerRadius, top)
        path.quadTo(right, top, right, top + cornerRadius)
        path.lineTo(right, bottom - cornerRadius)
        path.quadTo(right, bottom, right - cornerRadius, bottom)
        path.lineTo(left + cornerRadius, bottom)
        path.quadTo(left, bottom, left, bottom - cornerRadius)
        path.lineTo(left, top + cornerRadius)
        path.quadTo(left, top, left + cornerRadius, top)
        path.close()

        val circle = Path()
        circle.addCircle(centerX, centerY, radius, Path.Direction.CW)
        path.op(circle, Path.Op.DIFFERENCE)
        return path
    }

    override fun onDraw(canvas: Canvas?) {
        if (viewWidth <= 0 || viewHeight <= 0) {
            return
        }
        // Color and style are reset on every draw because the selected branch leaves the paint
        // stroking in the selected color.
        paint.color = Color.WHITE
        paint.style = Paint.Style.FILL

        canvas?.drawCircle(centerX, centerY, outerRadius, paint)
        canvas?.drawPath(outerPath, paint)

        selectedColor?.let {
            paint.color = it
            canvas?.drawCircle(centerX, centerY, innerRadius, paint)
            paint.style = Paint.Style.STROKE
            canvas?.drawPath(innerPath, paint)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        viewWidth = w.toFloat()
        viewHeight = h.toFloat()
        centerX = viewWidth / 2
        // The marker touches the bottom edge, while the bubble ends tailHeight above it. With
        // these dp sizes, the marker spans from 0 to 24dp above the bottom and the bubble ends at
        // 15dp. The cut-out, which is 2dp wider than the marker, leaves a 2dp ring between them.
        centerY = viewHeight - outerRadius

        val bubbleHeight = viewHeight - tailHeight
        outerPath = buildBubblePath(0f, 0f, viewWidth, bubbleHeight, outerRadius + strokeWidth)
        // The 2dp stroke is centered on a line inset by 1dp, so the outline covers the bubble's
        // outer 2dp. Its 15dp cut-out keeps the outline 14 to 16dp from the marker center, outside
        // the gap.
        val padding = strokeWidth / 2
        innerPath =
            buildBubblePath(padding, padding, viewWidth - padding, bubbleHeight - padding, outerRadius + strokeWidth + padding)
    }

    fun setModeSelected(color: Int?) {
        selectedColor = color
        invalidate()
    }
}
