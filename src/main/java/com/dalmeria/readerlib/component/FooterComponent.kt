/*
 * Draws the page footer: a battery icon whose fill follows the last stored level, the HH:mm time
 * to its left and the percent string at the left margin. init() copies the theme colour and number
 * font size into both paints, and the page, config and theme setters rerun it; setBattery and
 * setPercent only store values for the next onDraw.
 */
package com.dalmeria.readerlib.component

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import com.dalmeria.readerlib.ReadConfig
import com.dalmeria.readerlib.ReadTheme
import com.dalmeria.readerlib.page.PageProperty
import com.dalmeria.readerlib.util.Utils
import java.text.SimpleDateFormat
import java.util.Date

/**
 * 页脚
 */
class FooterComponent(context: Context, readConfig: ReadConfig, readTheme: ReadTheme) : BaseComponent(context, readConfig, readTheme) {
    private val mBatteryPaint = Paint()
    private val mTipPaint = Paint()
    /**
     * Read as a percentage of the shell's inner width; values are not clamped.
     */
    private var mBatteryLevel = 100
    private var percent = ""


    /**
     * Builds a new SimpleDateFormat per call, with the default locale and time zone.
     */
    private fun dateConvert(time: Long, pattern: String): String {
        val mDate = Date(time)
        val format = SimpleDateFormat(pattern)
        return format.format(mDate)
    }

    override fun init() {
        mBatteryPaint.isAntiAlias = true
        mBatteryPaint.isDither = true
        mBatteryPaint.color = mReadTheme.mFooterColor
        mTipPaint.color = mReadTheme.mFooterColor
        mTipPaint.textAlign = Paint.Align.LEFT
        mTipPaint.textSize = mReadConfig.mNumFontSize.toFloat()
        mTipPaint.isAntiAlias = true
        mTipPaint.isSubpixelText = true
    }

    override fun onDraw(canvas: Canvas) {
        // Height of the footer band above the screen bottom; battery and clock sit relative to top
        // = screenHeight - y.
        val y = mPageProperty.tipMarginHeight + mPageProperty.bottomMarginSpace

        val end = mPageProperty.screenWidth - mPageProperty.marginWidth
        val top = mPageProperty.screenHeight - y
        //绘制电池现量
        val bodyWidth = Utils.dp2Px(mContext, 6f)
        val headWidth = 2
        //测量"xxx"的长度，用于布局定位
        val digitWidth = mTipPaint.measureText("xxx").toInt()
        val tipHeight = mTipPaint.textSize.toInt()

        val mainHeight = tipHeight + bodyWidth
        val headLeft = end - Utils.dp2Px(mContext, headWidth.toFloat())
        // Centres the head on text plus body height, e.g. tipHeight 30 and a 6 dp body of 18 px
        // give headTop = top - 24.
        val headTop = top - mainHeight / 2
        //电池头部的rect
        val headRect = Rect(headLeft, headTop, end, headTop + bodyWidth - Utils.dp2Px(mContext, headWidth.toFloat()))
        mBatteryPaint.style = Paint.Style.FILL //为电池头设置充满的色彩
        canvas.drawRect(headRect, mBatteryPaint)

        //绘制电池的外壳
        val shellLeft = headLeft - digitWidth
        val shellTop = top - tipHeight
        val shellBottom = top - Utils.dp2Px(mContext, headWidth.toFloat())
        //电池身体的rect电量为空的部分
        val shellRect = Rect(shellLeft, shellTop, headLeft, shellBottom)
        mBatteryPaint.style = Paint.Style.STROKE
        mBatteryPaint.strokeWidth = 1f
        canvas.drawRect(shellRect, mBatteryPaint)
        // Leaves room for the stroke and a gap: a shell 43 px wide at level 50 gives (43 - 3) *
        // 0.5 = 20 px of fill, inset 2 px inside the shell.
        val width = (shellRect.width() - 2 - 1) * (mBatteryLevel / 100f)
        //电池内部电量部分rect
        val levelRect = RectF(shellLeft.toFloat() + 1f + 1f, shellTop.toFloat() + 1f + 1f, shellLeft + 1f + 1f + width, shellBottom - 1f - 1f)
        mBatteryPaint.style = Paint.Style.FILL //内部设置充满
        canvas.drawRect(levelRect, mBatteryPaint)
        val textBaseline = mPageProperty.screenHeight - mTipPaint.fontMetrics.bottom
        val metricsBottom = mTipPaint.fontMetrics.bottom
        // Caps the clock's offset from the bottom at 6 px: font bottom 8 gives screenHeight - 6 -
        // y, while bottom 4 keeps screenHeight - 4 - y.
        val clockBaseline = if (metricsBottom > 6f) {
            mPageProperty.screenHeight - 6f - y
        } else {
            textBaseline - y
        }
        val clockText = dateConvert(System.currentTimeMillis(), "HH:mm")
        // Right-aligns the clock 4 dp left of the shell by subtracting its measured width.
        canvas.drawText(clockText, shellLeft - mTipPaint.measureText(clockText) - Utils.dp2Px(mContext, 4.0f), clockBaseline, mTipPaint)
        val bottom = mPageProperty.screenHeight - mTipPaint.fontMetrics.bottom - mPageProperty.tipMarginHeight - mPageProperty.bottomMarginSpace


        //draw Percent
        canvas.drawText(percent, mPageProperty.marginWidth.toFloat(), bottom, mTipPaint)
    }


    fun setBattery(battery: Int) {
        mBatteryLevel = battery
    }

    fun setPercent(percent: String) {
        this.percent = percent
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
