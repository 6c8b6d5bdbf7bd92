/*
 * Draws one vertical dashed line down the horizontal center of the view. The init block reads the
 * dash gap, dash length and color from XML attributes (3 dp and 3 dp by default) and fixes the
 * stroke at 1 dp. onLayout records the bounds that onDraw uses for the line's x position and
 * length. setDashColor changes the paint color and redraws.
 */
package com.daltedex.literaturemodule.book.read.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View

import androidx.core.content.ContextCompat

import com.daltedex.literaturemodule.R

class VerticalDashView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    private val paint: Paint
    private val bounds: Rect

    // View可以在布局中设置的属性
    init {
        // Draws on a software layer so the dash path effect is applied.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        val a = context.obtainStyledAttributes(attrs, R.styleable.VerticalDashView)

        val thickness = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, resources.displayMetrics)
        val dashGap =
            a.getDimension(
                R.styleable.VerticalDashView_dashGap,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f, resources.displayMetrics)
            )
        val dashLength =
            a.getDimension(
                R.styleable.VerticalDashView_dashWidth,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f, resources.displayMetrics)
            )

        paint = Paint()
        paint.color =
            a.getColor(
                R.styleable.VerticalDashView_dashColor,
                ContextCompat.getColor(context, R.color.white_transparency_300)
            )
        a.recycle()

        paint.style = Paint.Style.STROKE
        paint.strokeWidth = thickness
        paint.isAntiAlias = true
        // 虚线效果，参数二是偏移量
        paint.pathEffect = DashPathEffect(floatArrayOf(dashLength, dashGap), 0f)

        bounds = Rect()
    }

    /**
     * Only the width and height are taken from the bounds: with left 100 and right 110, centerX is
     * 5 in local coordinates, and the line runs from 0 to the view height. Before the first
     * layout, all bounds are 0, which gives a zero-length line.
     */
    override fun onDraw(canvas: Canvas) {
        // 边界的中点
        val centerX = (bounds.right - bounds.left) / 2f
        // 绘制一条线
        // 参数1：起始位置，X坐标，就是左右的位置
        // 参数2：起始位置，Y坐标，就是上下的位置
        // 参数3：结束位置，X坐标
        // 参数4：结束位置，Y坐标
        canvas.drawLine(centerX, 0f + 0, centerX, bounds.bottom + 0f - bounds.top, paint)
    }

    /**
     * Stores the edges in parent coordinates; onDraw uses only their differences, so the offsets
     * cancel out.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        // 记录布局边界
        bounds.left = left
        bounds.top = top
        bounds.right = right
        bounds.bottom = bottom
    }

    /**
     * Changes only the color; the dash lengths and stroke width from init stay the same.
     */
    fun setDashColor(color: Int) {
        paint.color = color
        invalidate()
    }
}
