package com.dalmeria.readerlib.anim

import android.graphics.Canvas
import android.view.View

/**
 * Both pages move together: going forward the current page leaves to the left while the next one
 * follows from the right; going back the previous page comes in from the left and pushes the
 * current one out.
 */
class SlidePageAnim(screenWidth: Int, screenHeight: Int, view: View, listener: OnPageChangeListener) :
    HorizonPageAnim(screenWidth, screenHeight, view, listener) {

    override fun drawStatic(canvas: Canvas) {
        canvas.drawBitmap(if (isCancel) mCurBitmap else mNextBitmap, 0f, 0f, null)
    }

    override fun drawMove(canvas: Canvas) {
        val width = mViewWidth.toFloat()
        if (mDirection == Direction.NEXT) {
            val dis = (mTouchX - mStartX).coerceIn(-width, 0f)
            canvas.drawBitmap(mCurBitmap, dis, 0f, null)
            canvas.drawBitmap(mNextBitmap, dis + width, 0f, null)
        } else {
            val dis = (mTouchX - mStartX).coerceIn(0f, width)
            canvas.drawBitmap(mNextBitmap, dis - width, 0f, null)
            canvas.drawBitmap(mCurBitmap, dis, 0f, null)
        }
    }
}
