/*
 * Draws bitmaps onto a page canvas at a position set beforehand with setX and setY; init() and
 * onDraw() do nothing, so drawing happens only through the two drawWithBitmap overloads. Both
 * treat the bitmap as consumed: the first always leaves it recycled after drawing at the origin,
 * the second recycles it only when imageData.needRecycled is set.
 */
package com.dalmeria.readerlib.component

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import com.dalmeria.readerlib.ReadConfig
import com.dalmeria.readerlib.ReadTheme
import com.dalmeria.readerlib.model.ImageData
import com.dalmeria.readerlib.page.PageProperty

/**
 * 绘制图片
 */
class ImageComponent(context: Context, readConfig: ReadConfig, readTheme: ReadTheme) : BaseComponent(context, readConfig, readTheme) {

    private val mImagePaint = Paint()
    private var mX = 0f
    private var mY = 0f

    override fun init() {}
    override fun onDraw(canvas: Canvas) {}

    /**
     * A null or already recycled bitmap is skipped without error.
     */
    fun drawWithBitmap(canvas: Canvas, image: Bitmap?) {
        if (image != null) {
            if (!image.isRecycled) {
                canvas.drawBitmap(image, 0f, 0f, mImagePaint)
            }
            if (!image.isRecycled) {
                image.recycle()
            }
        }
    }

    /**
     * Scales the whole bitmap into imageData.width by imageData.height at (mX, mY), truncated to
     * whole pixels; e.g. mX 12.7 places the left edge at 12.
     */
    fun drawWithBitmap(canvas: Canvas, imageData: ImageData, image: Bitmap?) {
        if (image != null) {
            if (!image.isRecycled) {

                //绘制图片
                canvas.drawBitmap(image, Rect(0, 0, image.width, image.height),
                    Rect(mX.toInt(),
                        mY.toInt(),
                        mX.toInt() + imageData.width,
                        mY.toInt() + imageData.height), mImagePaint)
            }
            if (!image.isRecycled && imageData.needRecycled) {
                image.recycle()
            }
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

    fun setX(x: Float) {
        mX = x
    }

    fun setY(y: Float) {
        mY = y
    }

    init {
        init()
    }
}
