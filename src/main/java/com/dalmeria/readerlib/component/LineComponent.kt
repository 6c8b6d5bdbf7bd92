package com.dalmeria.readerlib.component

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.graphics.RectF
import android.text.TextPaint
import com.dalmeria.readerlib.ReadConfig
import com.dalmeria.readerlib.ReadTheme
import com.dalmeria.readerlib.model.LineData
import com.dalmeria.readerlib.page.PageProperty

/**
 * Draws one body line of a page at (x, baseline y). Characters are drawn one by one so each
 * CharData gets the box it was drawn in; marked words (CharData.wordData) are drawn in the mark
 * colour with an underline, and their boxes become the tap areas of the page's linkable words.
 */
class LineComponent(context: Context, readConfig: ReadConfig, readTheme: ReadTheme) : BaseComponent(context, readConfig, readTheme) {

    private val mTextPaint = TextPaint()
    private val mMarkPaint = TextPaint()
    private var mLine: LineData? = null
    private var mX = 0f
    private var mY = 0f

    val textPaint: Paint
        get() = mTextPaint

    override fun init() {
        mTextPaint.color = mReadTheme.mTextColor
        mTextPaint.textSize = mReadConfig.mTextSize
        mTextPaint.typeface = mReadConfig.mTypeface
        mTextPaint.isAntiAlias = true
        mTextPaint.isSubpixelText = true
        mMarkPaint.set(mTextPaint)
        mMarkPaint.color = mReadTheme.mMarkTextColor
        mMarkPaint.strokeWidth = Math.max(1f, mReadConfig.mTextSize / 16f)
    }

    fun setLineContent(line: LineData) {
        mLine = line
    }

    fun setX(x: Float) {
        mX = x
    }

    fun setY(y: Float) {
        mY = y
    }

    override fun onDraw(canvas: Canvas) {
        val line = mLine ?: return
        val chars = line.charsData
        if (chars.isNullOrEmpty()) {
            canvas.drawText(line.mContent, mX, mY, mTextPaint)
            return
        }
        val metrics = mTextPaint.fontMetrics
        var x = mX
        for (charData in chars) {
            val word = charData.wordData
            val paint = if (word != null && word.highlight) {
                mMarkPaint.color = if (word.color != -1) word.color else mReadTheme.mMarkTextColor
                mMarkPaint
            } else mTextPaint
            canvas.drawText(charData.char.toString(), x, mY, paint)
            if (paint === mMarkPaint) {
                val underline = mY + metrics.descent / 2
                canvas.drawLine(x, underline, x + charData.width, underline, mMarkPaint)
            }
            charData.topLeftPosition = Point(x.toInt(), (mY + metrics.ascent).toInt())
            charData.bottomRightPosition = Point((x + charData.width).toInt(), (mY + metrics.descent).toInt())
            x += charData.width
        }
    }

    /**
     * The gap left of the line's first character, spanning the text height around the baseline.
     */
    fun getLineStartRect(lineData: LineData, line: String, baseline: Float): RectF? {
        val metrics = mTextPaint.fontMetrics
        return RectF(0f, baseline + metrics.ascent, lineData.position.x, baseline + metrics.descent)
    }

    /**
     * Fills rect with the span from the end of the line to the right edge of the visible area.
     */
    fun getBottomRectF(lineData: LineData, line: String, baseline: Float, rect: RectF?) {
        rect ?: return
        val metrics = mTextPaint.fontMetrics
        rect.left = lineData.position.x + mTextPaint.measureText(line)
        rect.top = baseline + metrics.ascent
        rect.right = mPageProperty.visibleWidth.toFloat() + mPageProperty.marginWidth
        rect.bottom = baseline + metrics.descent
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

    override fun setReadLanguage(isWestern: Boolean) {
        this.isWestern = isWestern
    }

    init {
        init()
    }
}
