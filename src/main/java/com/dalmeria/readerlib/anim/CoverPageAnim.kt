package com.dalmeria.readerlib.anim

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.view.View

/**
 * The turning page slides over the other one: going forward the current page slides off to the
 * left and uncovers the next; going back the previous page slides in from the left over the
 * current one. A shadow runs along the moving page's right edge.
 */
class CoverPageAnim(screenWidth: Int, screenHeight: Int, view: View, listener: OnPageChangeListener) :
    HorizonPageAnim(screenWidth, screenHeight, view, listener) {

    private val mSrcRect = Rect(0, 0, mViewWidth, mViewHeight)
    private val mDestRect = Rect(0, 0, mViewWidth, mViewHeight)
    private val mShadow = GradientDrawable(
        GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(0x66000000, 0x00000000)
    ).apply { gradientType = GradientDrawable.LINEAR_GRADIENT }

    override fun drawStatic(canvas: Canvas) {
        canvas.drawBitmap(if (isCancel) mCurBitmap else mNextBitmap, 0f, 0f, null)
    }

    override fun drawMove(canvas: Canvas) {
        if (mDirection == Direction.NEXT) {
            // Offset of the current page, from 0 (flat) to -width (gone).
            val dis = (mTouchX - mStartX).coerceIn(-mViewWidth.toFloat(), 0f).toInt()
            canvas.drawBitmap(mNextBitmap, 0f, 0f, null)
            mSrcRect.left = -dis
            mDestRect.right = mViewWidth + dis
            canvas.drawBitmap(mCurBitmap, mSrcRect, mDestRect, null)
            drawShadow(mViewWidth + dis, canvas)
        } else {
            // The previous page's right edge, from 0 (hidden) to width (covering).
            val dis = (mTouchX - mStartX).coerceIn(0f, mViewWidth.toFloat()).toInt()
            canvas.drawBitmap(mCurBitmap, 0f, 0f, null)
            mSrcRect.left = mViewWidth - dis
            mDestRect.right = dis
            canvas.drawBitmap(mNextBitmap, mSrcRect, mDestRect, null)
            drawShadow(dis, canvas)
        }
        mSrcRect.left = 0
        mDestRect.right = mViewWidth
    }

    private fun drawShadow(left: Int, canvas: Canvas) {
        if (left <= 0 || left >= mViewWidth) return
        mShadow.setBounds(left, 0, left + 30, mScreenHeight)
        mShadow.draw(canvas)
    }
}
