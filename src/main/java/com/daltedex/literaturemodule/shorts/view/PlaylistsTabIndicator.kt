/*
 * Draws an orange rounded bar under the playlist tabs and slides it between tabs while the pager
 * scrolls. onPageScrolled reads the list stored by a(), computes indicatorRect from the current
 * and next entries, and then invalidates. onDraw only paints that rect, which stays all zeros and
 * invisible until a scroll callback arrives with a non-empty list.
 */
package com.daltedex.literaturemodule.shorts.view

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
import net.lucode.hackware.magicindicator.buildins.commonnavigator.a.c_2
import net.lucode.hackware.magicindicator.buildins.commonnavigator.b.a_2

class PlaylistsTabIndicator @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr), c_2 {
    private var positionDataList: List<a_2>? = null

    private val horizontalInset = DimenUtils.dpToPx(15f)
    private val indicatorHeight = DimenUtils.dpToPx(3f)

    private val bottomMargin = DimenUtils.dpToPx(2.5f).toFloat()

    private val indicatorRect = RectF()
    private val cornerRadius = DimenUtils.dpToPx(1.5f).toFloat()

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.parseColor("#FF7900")
    }

    private val accelerateInterpolator = AccelerateInterpolator()
    private val decelerateInterpolator = DecelerateInterpolator(2.0f)

    override fun a(list: List<a_2>?) {
        positionDataList = list
    }

    override fun onDraw(canvas: Canvas?) {
        canvas?.drawRoundRect(indicatorRect, cornerRadius, cornerRadius, paint)
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // With no position data the rect keeps its last value.
        if (positionDataList.isNullOrEmpty()) return

        val current = net.lucode.hackware.magicindicator.a_2.a(positionDataList, position)
        val next = net.lucode.hackware.magicindicator.a_2.a(positionDataList, position + 1)

        // This uses integer division. With a = 100, b() = 80 and an inset of 45 px, left is 100 +
        // 35/2 = 117 and right is 100 + 125/2 = 162, about horizontalInset wide around a + b()/2.
        val aLeftX: Int = current.a + (current.b() - horizontalInset) / 2
        val bLeftX: Int = next.a + (next.b() - horizontalInset) / 2
        val aRightX: Int = current.a + (current.b() + horizontalInset) / 2
        val bRightX: Int = next.a + (next.b() + horizontalInset) / 2

        // The left edge follows an accelerating curve and the right edge a decelerating one, so
        // the bar stretches mid-scroll. At offset 0.5 the left edge has moved 25% of the way and
        // the right edge 93.75%.
        indicatorRect.left = aLeftX + (bLeftX - aLeftX) * accelerateInterpolator.getInterpolation(
            positionOffset
        )
        indicatorRect.right =
            aRightX + (bRightX - aRightX) * decelerateInterpolator.getInterpolation(positionOffset)
        // For a 120 px view, a 9 px bar and a 7.5 px margin, the bar spans 103.5 to 112.5.
        indicatorRect.top = height - indicatorHeight - bottomMargin
        indicatorRect.bottom = height - bottomMargin

        invalidate()
    }

    override fun onPageScrollStateChanged(state: Int) {}
    override fun onPageSelected(position: Int) {}
}
