/*
 * Paints highlight rectangles behind the paragraphs listed in curParagraphs, one band per text
 * line, spread evenly between each paragraph's start point and end rect. The band height comes
 * from the line paint's ascent-to-descent span, read in init(); each of the three setters reruns
 * init(), which also clears curParagraphs, so the list must be set again after a config, theme or
 * page change. Colour switches to the theme's dark selection colour for paragraphs whose mode has
 * flag 1 while the page factory is in listen mode.
 */
package com.dalmeria.readerlib.component

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import com.dalmeria.readerlib.ReadConfig
import com.dalmeria.readerlib.ReadTheme
import com.dalmeria.readerlib.model.SelectedMode
import com.dalmeria.readerlib.model.SimplePageParagraphData
import com.dalmeria.readerlib.page.PageFactory
import com.dalmeria.readerlib.page.PageProperty

class ParagraphComponent(
    context: Context,
    readConfig: ReadConfig,
    readTheme: ReadTheme,
    var lineComponent: LineComponent,
    var pageFactory: PageFactory
) : BaseComponent(context, readConfig, readTheme) {
    private val mSelectionPaint by lazy {
        Paint()
    }
    private var lineSpace = 0f
    private var rectRangeHeight = 0f
    var curParagraphs: List<SimplePageParagraphData>? = null

    override fun init() {
        mSelectionPaint.isAntiAlias = true
        mSelectionPaint.color = mReadTheme.mParagraphSelectionColor
        mSelectionPaint.style = Paint.Style.FILL
        lineSpace = mReadConfig.mLineInterval.toFloat()
        rectRangeHeight = lineComponent.textPaint.fontMetrics.descent - lineComponent.textPaint.fontMetrics.ascent
        curParagraphs = null
    }

    override fun onDraw(canvas: Canvas) {
        // Entries missing any of the four anchors are skipped.
        curParagraphs?.forEach { data ->
            val paragraphStart = data.paragraphStart ?: return@forEach
            val paragraphEnd = data.paragraphEnd ?: return@forEach
            val paragraphStartRect = data.paragraphStartRect ?: return@forEach
            val paragraphEndRect = data.paragraphEndRect ?: return@forEach
            drawSelection(
                canvas, paragraphStart, paragraphEnd, paragraphStartRect, paragraphEndRect,
                data.lineCount, data.selectionMode
            )

        }

    }

    private fun checkAndSetPaintColor(selectionMode: Int) {
        val isRidingTail = SelectedMode.hasMode(selectionMode, 1)
        mSelectionPaint.color =
            if (pageFactory.isListenMode() && isRidingTail) mReadTheme.mParagraphSelectionDarkColor
            else mReadTheme.mParagraphSelectionColor
    }

    /**
     * The first band starts at topLeftRectF.right, later bands at the left margin; every band but
     * the last ends at bottomRightPointF.x and the last at topRightRectF.left. Gaps fill the
     * height from startTop to topRightRectF.bottom: with startTop 100, bottom 400, band 60 and
     * count 3, between is (300 - 180) / 2 = 60, giving bands at 100, 220 and 340. A count of 1 or
     * a gap of zero or less draws only the first band.
     */
    private fun drawSelection(
        canvas: Canvas, bottomLeftPointF: PointF, bottomRightPointF: PointF,
        topLeftRectF: RectF, topRightRectF: RectF, count: Int,
        selectionMode: Int
    ) {
        var startTop = bottomLeftPointF.y
        var startLeft = topLeftRectF.right
        var startBottom = startTop + rectRangeHeight
        val remainingSpace = topRightRectF.bottom - startTop
        val between = if (count <= 1) 0f
        else (remainingSpace - rectRangeHeight * count) / (count - 1)

        var currentCount = count
        var endRight: Float
        checkAndSetPaintColor(selectionMode)
        while (currentCount > 0) {
            endRight = if (currentCount > 1) {
                bottomRightPointF.x
            } else {
                topRightRectF.left
            }
            canvas.drawRect(startLeft, startTop, endRight, startBottom, mSelectionPaint)
            if (between <= 0) break
            startTop = startBottom + between
            startBottom = startTop + rectRangeHeight
            startLeft = mPageProperty.marginWidth.toFloat()
            currentCount--
        }
    }


    override fun setPageProperty(property: PageProperty) {
        mPageProperty = property
        init()
    }

    override fun setReadConfig(config: ReadConfig) {
        mReadConfig = config
        init()
    }

    override fun setReadTheme(theme: ReadTheme) {
        mReadTheme = theme
        init()
    }


    init {
        init()
    }
}
