/*
 * Draws a page indicator: a grey rounded bar centred in the view, holding a white pill for the
 * selected page and a faded dot for every other page. setIndicator stores the count and selection
 * and, once onSizeChanged has supplied a centre, precomputes the bar rectangle and each item's
 * left edge. onDraw only paints those cached positions, so they must be rebuilt whenever the
 * count, the selection or the size changes.
 */
package com.daltedex.literaturemodule.home.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import app.util.dimen.DimenUtils

class HomeFloatIndicator @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Height of the grey background bar, which is centred vertically on centerY.
     */
    private val barHeight = DimenUtils.dpToPx(8).toFloat()
    private val horizontalPadding = DimenUtils.dpToPx(4).toFloat()
    private val spacing = DimenUtils.dpToPx(3).toFloat()
    private val cornerRadius = DimenUtils.dpToPx(4).toFloat()
    private val backgroundColor = Color.parseColor("#717171")

    /**
     * Width of the selected pill; every other item takes dotSize, so item positions depend on
     * which index is selected.
     */
    private val activeWidth = DimenUtils.dpToPx(8).toFloat()
    // Also used as the half height of the active bar
    private val activeRadius = DimenUtils.dpToPx(2).toFloat()
    private val activeColor = Color.WHITE

    private val dotSize = DimenUtils.dpToPx(4).toFloat()
    private val dotRadius = dotSize / 2
    private val inactiveColor = Color.parseColor("#80FFFFFF")

    private var selectedIndex = 0
    private var pageCount = 1

    /**
     * Both stay 0 until the first onSizeChanged, and canDraw treats 0 as not laid out yet.
     */
    private var centerX = 0
    private var centerY = 0

    private var backgroundRect = RectF()
    private var itemPositions = mutableListOf<Float>()

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Rejects an empty indicator, a view with no size yet, or a selection outside 0 until
     * pageCount.
     */
    private fun canDraw(): Boolean {
        if (pageCount <= 0) return false
        if (centerX <= 0 || centerY <= 0) return false
        if (selectedIndex !in 0..<pageCount) return false
        return true
    }

    override fun onDraw(canvas: Canvas?) {
        if (!canDraw()) return
        paint.color = backgroundColor
        canvas?.drawRoundRect(backgroundRect, cornerRadius, cornerRadius, paint)

        val top = centerY.toFloat()
        // Each stored value is an item's left edge; the pill is activeRadius * 2 tall and each dot
        // is centred dotRadius to the right of its edge.
        itemPositions.forEachIndexed { index, left ->
            if (index == selectedIndex) {
                paint.color = activeColor
                val rect = RectF(
                        left,
                        top - activeRadius,
                        left + activeWidth,
                        top + activeRadius
                )
                canvas?.drawRoundRect(rect, activeRadius, activeRadius, paint)
            } else {
                paint.color = inactiveColor
                val centerX = left + dotRadius
                canvas?.drawCircle(centerX, top, dotRadius, paint)
            }
        }
    }

    /**
     * Recomputes the cached geometry from the stored count and selection, so a setIndicator call
     * made before layout still takes effect.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        centerX = w / 2
        centerY = h / 2

        setIndicator(pageCount, selectedIndex)
    }

    /**
     * Calls made before layout only store the values and return at the canDraw check.
     */
    fun setIndicator(pageCount: Int, selectIndex: Int) {
        this.pageCount = pageCount
        this.selectedIndex = selectIndex

        if (!canDraw()) return

        // For 3 pages this is 4 * 2 + (3 + 4) * 2 + 8 = 30 dp: two paddings, one pill and two
        // dot-plus-gap steps.
        val indicatorWidth = horizontalPadding * 2 + (spacing + dotSize) * (pageCount - 1) + activeWidth
        backgroundRect = RectF(centerX - indicatorWidth / 2, centerY - barHeight / 2
                , centerX - indicatorWidth / 2 + indicatorWidth, centerY - barHeight / 2 + barHeight)

        val itemPositions = mutableListOf<Float>()
        // With 3 pages and index 1 selected, the edges fall 4, 11 and 22 dp from the bar's left,
        // and the last dot ends at 26 dp, leaving the 4 dp padding.
        var currentLeft = backgroundRect.left + horizontalPadding
        for (index in 0..<pageCount) {
            itemPositions.add(currentLeft)

            val itemWidth = if (index == selectIndex) activeWidth else dotSize

            currentLeft += itemWidth + spacing
        }

        this.itemPositions = itemPositions
        // Asks for a redraw so onDraw paints the new positions.
        postInvalidate()
    }
}
