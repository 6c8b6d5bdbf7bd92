/*
 * Draws a fixed-size rounded bar under the tab strip and slides it between tabs as the pager
 * scrolls. Tab bounds arrive through `onPositionDataProvide`. `onPageScrolled` turns those bounds
 * and the scroll offset into `indicatorRect` and requests a redraw, and `onDraw` only paints that
 * rectangle. The left edge follows an accelerating curve and the right edge a decelerating one.
 * When scrolling toward the next tab, the bar therefore stretches ahead first and then shrinks
 * back to its fixed width.
 */
package com.daltedex.literaturemodule.book.store.flow.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import app.util.dimen.DimenUtils
import net.lucode.hackware.magicindicator.FragmentContainerHelper
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.model.PositionData

class YMLTagsTabIndicator @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet ? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr), IPagerIndicator {

    // 指示器手柄固定宽高
    private val indicatorWidth = DimenUtils.dpToPx(24f)
    private val indicatorHeight = DimenUtils.dpToPx(3f)
    // 底部边距
    private val bottomMargin = DimenUtils.dpToPx(4).toFloat()
    // 指示框
    private val indicatorRect = RectF()
    // 圆角
    private val cornerRadius = DimenUtils.dpToPx(2).toFloat()
    // 画笔
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.parseColor("#1A1A1A")
    }

    /**
     * Null or empty leaves `onPageScrolled` returning early, so the rectangle stays at zero size
     * and nothing visible is drawn.
     */
    private var positionData: List<PositionData> ?= null
    // 起始动画插值器
    private val startInterpolator = AccelerateInterpolator()
    // 结束动画插值器
    private val endInterpolator = DecelerateInterpolator(2.0f)

    override fun onPositionDataProvide(list: MutableList<PositionData>?) {
        positionData = list
    }

    /**
     * Paints whatever rectangle the last scroll callback computed. No layout pass recalculates it.
     */
    override fun onDraw(canvas: Canvas ?) {
        canvas?.run {
            drawRoundRect(indicatorRect, cornerRadius, cornerRadius, paint)
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        if (positionData == null || positionData!!.isEmpty()) {
            return;
        }

        // 取当前与下一个标签的位置数据
        val current = FragmentContainerHelper.getImitativePositionData(positionData, position)
        val next = FragmentContainerHelper.getImitativePositionData(positionData, position + 1)
        // 计算指示器在标签内居中时的左右边界
        val leftX = current.mLeft + (current.width() - indicatorWidth) / 2
        val nextLeftX = next.mLeft + (next.width() - indicatorWidth) / 2
        val rightX = current.mLeft + (current.width() + indicatorWidth) / 2
        val nextRightX = next.mLeft + (next.width() + indicatorWidth) / 2
        // At offset 0.5 the accelerating curve gives 0.25 and the factor-2 decelerating curve
        // gives 1−0.5⁴ = 0.9375. The right edge is thus nearly at the next tab while the left edge
        // has moved only a quarter of the way.
        val leftFraction = startInterpolator.getInterpolation(positionOffset)
        val rightFraction = endInterpolator.getInterpolation(positionOffset)
        indicatorRect.left = leftX + (nextLeftX - leftX) * leftFraction
        indicatorRect.right = rightX + (nextRightX - rightX) * rightFraction
        // Vertical bounds come from the view's current height, placing the bar's bottom
        // `bottomMargin` above the view's bottom edge.
        indicatorRect.top = height - indicatorHeight - bottomMargin
        indicatorRect.bottom = height - bottomMargin
        invalidate()
    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    override fun onPageSelected(position: Int) {

    }



}
