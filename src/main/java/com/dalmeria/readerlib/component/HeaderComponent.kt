/*
 * Draws the page header: an optional one-line chapter tip near the top margin, shortened with
 * "..." when too wide, and the laid-out chapter title lines in the bold title paint. Setters only
 * store the tip and lines for the next onDraw; config and theme setters rebuild both paints
 * through init(), while setPageProperty does not. The two rect helpers measure with the title
 * paint to give areas beside the title's first and last lines.
 */
package com.dalmeria.readerlib.component

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.TextPaint
import com.dalmeria.readerlib.ReadConfig
import com.dalmeria.readerlib.ReadTheme
import com.dalmeria.readerlib.model.LineData
import com.dalmeria.readerlib.page.PageProperty

/**
 * 页眉
 */
class HeaderComponent(context: Context, readConfig: ReadConfig, readTheme: ReadTheme) : BaseComponent(context, readConfig, readTheme) {

    private val mTitlePaint: Paint = TextPaint()
    private val mTitleTipPaint: Paint = TextPaint()
    private var mTitle = ""
    private var mDrawHeaderTip = true
    /**
     * Every drawn line needs a non-null position, which onDraw reads with !!.
     */
    private var titleLines: List<LineData>? = null

    /**
     * Writes into rect the space after the last title line, from the end of its measured text to
     * the right edge of the visible area and from ascent to descent around its baseline. An empty
     * list uses x and baseline 0, a null rect stays unwritten, and exceptions are printed, not
     * thrown.
     */
    fun getBottomRectF(titleLines: List<LineData>, rect: RectF?) {
        try {
            val lastLine = titleLines.lastOrNull()
            val lastX = lastLine?.position?.x ?: 0f
            val lastContent = lastLine?.mContent ?: ""
            val left: Float = lastX + mTitlePaint.measureText(lastContent)
            val right: Float = mPageProperty.visibleWidth.toFloat() + mPageProperty.marginWidth
            val baseline = lastLine?.position?.y ?: 0f
            val top: Float = baseline + mTitlePaint.fontMetrics.ascent
            val bottom: Float = baseline + mTitlePaint.fontMetrics.descent
            rect?.left = left
            rect?.top = top
            rect?.right = right
            rect?.bottom = bottom
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Spans x 0 to the first line's x, from its baseline down by the paint's descent minus ascent;
     * null comes back only when this throws.
     */
    fun getLineStartRect(titleLines: List<LineData>): RectF? {
        try {
            val firstData = titleLines.firstOrNull()
            val firstX = firstData?.position?.x ?: 0f
            val baseline: Float = firstData?.position?.y ?: 0f
            val bottom = mTitlePaint.descent() + baseline - mTitlePaint.ascent()
            return RectF(0f, baseline, firstX, bottom)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    val titlePaint: Paint
        get() = mTitlePaint

    override fun init() {
        mTitlePaint.color = mReadTheme.mTextColor
        mTitlePaint.textSize = mReadConfig.mTitleSize
        mTitlePaint.style = Paint.Style.FILL_AND_STROKE
        mTitlePaint.typeface = mReadConfig.mBoldTypeface
        mTitlePaint.isAntiAlias = true
        mTitleTipPaint.color = mReadTheme.mHeaderColor
        mTitleTipPaint.textSize = mReadConfig.mTipFontSize
        mTitleTipPaint.style = Paint.Style.FILL_AND_STROKE
        mTitleTipPaint.typeface = mReadConfig.mTypeface
        mTitleTipPaint.isAntiAlias = true
    }

    override fun onDraw(canvas: Canvas) {
        if (mDrawHeaderTip) {
            val title = mTitle
            val baseline = mPageProperty.tipMarginHeight - mTitleTipPaint.fontMetrics.ascent + mPageProperty.topMarginSpace
            // Integer math: visibleWidth 900 gives a 600 px limit. A longer tip keeps two thirds
            // of the characters that fit the full width, so if 30 fit, 20 are drawn plus "...".
            if (mTitleTipPaint.measureText(title) > mPageProperty.visibleWidth * 2 / 3) {
                val end = mTitleTipPaint.breakText(title, true, mPageProperty.visibleWidth.toFloat(),
                    null) * 2 / 3
                val str = title.subSequence(0, end).toString() + "..."
                canvas.drawText(str, mPageProperty.marginWidth.toFloat(), baseline, mTitleTipPaint)
            } else {
                canvas.drawText(title, mPageProperty.marginWidth.toFloat(), baseline, mTitleTipPaint)
            }
        }
        titleLines?.let {
            if (it.isNotEmpty()) {
                for (lineData in it) {
                    canvas.drawText(lineData.mContent, lineData.position!!.x, lineData.position!!.y, mTitlePaint)
                }
            }
        }
    }

    fun setChapterLines(titleLines: List<LineData>?) {
        this.titleLines = titleLines
    }

    fun setChapterTitle(title: String, drawHeaderTip: Boolean = true) {
        mTitle = title
        mDrawHeaderTip = drawHeaderTip
    }

    override fun setPageProperty(property: PageProperty) {
        mPageProperty = property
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
