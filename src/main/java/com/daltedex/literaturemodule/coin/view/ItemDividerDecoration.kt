/*
 * Reserves `dividerHeight` pixels under each item and paints a colored rectangle in that space,
 * running across the parent's width inside its padding.
 */
package com.daltedex.literaturemodule.coin.view

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.annotation.ColorInt
import androidx.recyclerview.widget.RecyclerView

/**
 * Draws a divider of [dividerHeight] below every item except the last one.
 */
class ItemDividerDecoration(
    private val dividerHeight: Int,
    @ColorInt color: Int
) : RecyclerView.ItemDecoration() {
    private val dividerPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        dividerPaint.color = color
    }

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        super.getItemOffsets(outRect, view, parent, state)
        // This offset is set for every item, including the last one. The last item therefore keeps
        // an empty gap of `dividerHeight`, which `onDraw` leaves unpainted.
        outRect.bottom = dividerHeight
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDraw(c, parent, state)
        val childCount = parent.childCount
        val paddingLeft = parent.paddingLeft
        // Despite its name, this is the x coordinate of the right edge. For example, a width of
        // 1080 with a right padding of 16 gives 1064.
        val paddingRight = parent.width - parent.paddingRight
        // childCount counts laid-out children. The child holding the adapter's last item gets no
        // divider.
        for (i in 0 until childCount) {
            val childView = parent.getChildAt(i)
            if (parent.getChildAdapterPosition(childView) == state.itemCount - 1) continue
            val left = paddingLeft
            val top = childView.bottom.toFloat()
            val right = paddingRight
            // The rectangle fills the reserved gap. For example, a child bottom of 300 with a
            // height of 2 paints from y 300 to 302.
            val bottom = (childView.bottom + dividerHeight).toFloat()
            c.drawRect(left.toFloat(), top, right.toFloat(), bottom, dividerPaint)
        }
    }
}
