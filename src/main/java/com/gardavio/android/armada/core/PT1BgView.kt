/*
 * Draws a fixed pattern onto the view: it fills the whole view with one solid color, then draws
 * eight rows of square blocks. Each row starts at the right edge and runs leftward, with pink
 * blocks first and then green blocks continuing in the same row. All sizes are scaled from a
 * 1080x1920 reference, so the pattern follows the view's current width and height on every draw.
 */
package com.gardavio.android.armada.core

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class PT1BgView : View {
    private val paint by lazy {
        Paint().apply {
            style = Paint.Style.FILL
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val width = width
        val height = height

        val bg = 0xFF161D3B.toInt()
        canvas.drawColor(bg)

        // Layout is designed for 1080x1920 with 42px blocks and 40px gaps
        val scaleX = width / 1080f
        val scaleY = height / 1920f
        // Taking the smaller scale keeps the blocks square. For example, at 540x1920, scaleX is
        // 0.5 and scaleY is 1, so the block is 21 and the gap is 20.
        val blockSize = minOf(scaleX * 42f, scaleY * 42f)
        val offset = blockSize / 42f * 40f
        val offsetYScaled = 151f * scaleY

        val pink = 0xFFFF004E.toInt()
        val green = 0xFF00F3ED.toInt()

        // The top of row i is 151*scaleY + i*(blockSize+offset), so at 540x1920 row 1 starts at
        // 151 + 41 = 192.
        ROW_BLOCK_COUNTS.forEachIndexed { index, count ->
            val top = offsetYScaled + index.toFloat() * (blockSize + offset)

            paint.color = pink
            // left is reset to the right edge for each row, and the green loop continues from
            // wherever the pink blocks stopped.
            var left = width.toFloat()
            if (count > 0) {
                repeat(count) {
                    val currentLeft = left - blockSize
                    val currentRight = left
                    canvas.drawRect(currentLeft, top, currentRight, top + blockSize, paint)
                    left = currentLeft - offset
                }
            }

            paint.color = green
            // This reads the same index as ROW_BLOCK_COUNTS, so both arrays must keep the same
            // length or this throws an index exception.
            val greenCount = GREEN_BLOCK_COUNTS[index]
            if (greenCount > 0) {
                repeat(greenCount) {
                    val currentLeft = left - blockSize
                    val currentRight = left
                    canvas.drawRect(currentLeft, top, currentRight, top + blockSize, paint)
                    left = currentLeft - offset
                }
            }

        }
    }

    constructor(context: Context) : super(context)
    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet)
    constructor(context: Context, attributeSet: AttributeSet?, defValue: Int) : super(
        context,
        attributeSet,
        defValue
    )

    companion object {
        // Row 0 draws 2 pink blocks and then 6 green blocks. Rows 3 to 7 draw only pink blocks,
        // because their green counts are zero.
        private val ROW_BLOCK_COUNTS = intArrayOf(2, 3, 4, 5, 7, 3, 2, 1)
        private val GREEN_BLOCK_COUNTS = intArrayOf(6, 5, 2, 0, 0, 0, 0, 0)
    }
}
