/*
 * An ImageSpan that draws its drawable vertically centred on the text's font metrics instead of
 * sitting on the baseline.
 */
package com.daltedex.library.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.text.style.ImageSpan

class CenteredImageSpan(context: Context, resourceId: Int) : ImageSpan(context, resourceId) {
    override fun draw(
        canvas: Canvas,
        text: CharSequence?,
        start: Int,
        end: Int,
        x: Float,
        top: Int,
        y: Int,
        bottom: Int,
        paint: Paint
    ) {
        val drawable = drawable
        canvas.save()
        val fmPaint = paint.fontMetricsInt
        // Take the middle of the text (y plus descent, minus half of descent minus ascent) and
        // move up by half the image height. Example: y=40, ascent=-16, descent=4, height 12 gives
        // 40+4-10-6 = 28.
        val transY: Int =
            y + fmPaint.descent - (fmPaint.descent - fmPaint.ascent) / 2 - drawable.bounds.height() / 2
        canvas.translate(x, transY.toFloat())
        drawable.draw(canvas)
        canvas.restore()
    }
}
