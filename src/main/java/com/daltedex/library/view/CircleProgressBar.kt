/*
 * Draws a circular progress ring: a full background-coloured circle with a progress-coloured arc
 * that starts at the top and sweeps clockwise. Stroke width and both colours come from XML
 * attributes at construction. onSizeChanged derives the centre, radius and arc bounds from the
 * width. setProgress turns a progress/max pair into the sweep angle that onDraw paints.
 */
package com.daltedex.library.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.daltedex.library.R
import com.daltedex.library.utils.DensityUtils

class CircleProgressBar @JvmOverloads constructor(context: Context, set: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, set, defStyleAttr) {

    /**
     * Used as both x and y of the centre. It is derived from the width alone, so in a non-square
     * view the circle is sized by the width.
     */
    private var center : Float = 0f
    private var radius : Float = 0f
    /**
     * Degrees of arc, from 0 to 360. Only setProgress changes it.
     */
    private var sweepAngle : Float = 0f
    private var progress : Long = 0
    /**
     * Defaults to 3dp in pixels unless the cpbStrokeWidth attribute overrides it.
     */
    private var strokeWidth : Float = DensityUtils.dp2px(3f).toFloat()
    private var progressColor : Int = Color.WHITE
    private var backgroundColor : Int = Color.BLACK

    private val progressPaint : Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val backgroundPaint : Paint = Paint(Paint.ANTI_ALIAS_FLAG)

    private var arcRect : RectF = RectF()
    private var maxProgress : Long = 100

    init {
        val typedArray = context.obtainStyledAttributes(set, R.styleable.CircleProgressBar, defStyleAttr, 0)
        strokeWidth = typedArray.getDimension(R.styleable.CircleProgressBar_cpbStrokeWidth, strokeWidth)
        progressColor = typedArray.getColor(R.styleable.CircleProgressBar_cpbProgressColor, progressColor)
        backgroundColor = typedArray.getColor(R.styleable.CircleProgressBar_cpbBackgroundColor, backgroundColor)
        typedArray.recycle()
        progressPaint.apply {
            color = progressColor
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeWidth = this@CircleProgressBar.strokeWidth
        }
        backgroundPaint.apply {
            color = this@CircleProgressBar.backgroundColor
            style = Paint.Style.STROKE
            strokeWidth = this@CircleProgressBar.strokeWidth
        }
    }

    override fun onDraw(canvas: Canvas?) {
        canvas?.drawCircle(center, center, radius, backgroundPaint)
        canvas?.drawArc(arcRect, -90f, sweepAngle, false, progressPaint)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        center = w / 2f
        // The radius is inset by half the stroke so the whole stroke stays inside the view.
        // Example: width 100 and stroke 6 give centre 50, radius 47, and a ring reaching 44 to 50
        // from the centre.
        radius = center - strokeWidth / 2f
        arcRect = RectF(center - radius, center - radius, center + radius, center + radius)
    }

    /**
     * 自行设置颜色
     */
    fun setColor(progressColor: Int, backgroundColor: Int) {
        this.progressColor = progressColor
        this.backgroundColor = backgroundColor
        progressPaint.color = progressColor
        backgroundPaint.color = backgroundColor
        // postInvalidate schedules a redraw, so these setters may be called off the UI thread.
        postInvalidate()
    }

    fun setProgress(maxProgress: Long, progress: Long) {
        this.maxProgress = maxProgress
        this.progress = progress
        // Progress at or past max caps the arc at a full circle, and a non-positive max gives no
        // arc instead of dividing by zero. The product is taken in Long before dividing. Example:
        // max 200, progress 50 gives 360*50/200 = 90 degrees.
        sweepAngle = if (maxProgress > 0) {
            if (progress >= maxProgress) 360f
            else ((360 * progress).toDouble() / maxProgress).toFloat()
        } else {
            0f
        }
        postInvalidate()
    }


}
