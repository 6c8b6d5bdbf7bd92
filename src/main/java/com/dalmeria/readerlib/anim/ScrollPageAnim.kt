package com.dalmeria.readerlib.anim

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View

/**
 * Vertical scrolling through the pages. The page on screen (mShown) sits at mOffset; its
 * neighbour (mOther) is drawn right below it when the content moves up, or right above it when
 * it moves down. The neighbour is asked for through the listener the moment it comes into view,
 * so the factory is one page ahead (or behind) while two pages share the screen; scrolling back
 * gives that page up again with pageCancel(). The bands of marginHeight at the top and bottom
 * (header and footer) do not scroll.
 */
class ScrollPageAnim(
    screenWidth: Int, screenHeight: Int, marginWidth: Int, marginHeight: Int,
    view: View, listener: OnPageChangeListener
) : PageAnimation(screenWidth, screenHeight, marginWidth, marginHeight, view, listener) {

    private var mShown: Bitmap = Bitmap.createBitmap(mScreenWidth, mScreenHeight, Bitmap.Config.RGB_565)
    private var mOther: Bitmap = Bitmap.createBitmap(mScreenWidth, mScreenHeight, Bitmap.Config.RGB_565)
    /** The factory draws into this: mShown, except while the neighbour is being drawn. */
    private var mFillTarget: Bitmap = mShown
    private var mOffset = 0f
    /** What mOther holds and the factory has moved to: NEXT, PRE or NONE. */
    private var mNeighbour = Direction.NONE
    private var mVelocity: VelocityTracker? = null
    private var mLastScrollY = 0
    private val mBandSrc = Rect()

    override fun getNextBitmap(): Bitmap = mFillTarget

    override val bgBitmap: Bitmap
        get() = mShown

    /** Back to the page on screen lying flat; the factory redraws it next. */
    fun resetBitmap() {
        mScroller.forceFinished(true)
        isRunning = false
        mOffset = 0f
        mNeighbour = Direction.NONE
        mFillTarget = mShown
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val y = event.y
        if (mVelocity == null) mVelocity = VelocityTracker.obtain()
        mVelocity?.addMovement(event)
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                mScroller.forceFinished(true)
                isRunning = false
                setStartPoint(event.x, y)
                setTouchPoint(event.x, y)
            }
            MotionEvent.ACTION_MOVE -> {
                setTouchPoint(event.x, y)
                isRunning = true
                scrollBy(mTouchY - mLastY)
                mView?.invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                setTouchPoint(event.x, y)
                val tracker = mVelocity
                tracker?.computeCurrentVelocity(1000)
                val velocity = tracker?.yVelocity?.toInt() ?: 0
                tracker?.recycle()
                mVelocity = null
                if (Math.abs(velocity) > 100) {
                    mLastScrollY = 0
                    mScroller.fling(0, 0, 0, velocity, 0, 0, -10 * mScreenHeight, 10 * mScreenHeight)
                    isRunning = true
                } else {
                    isRunning = false
                }
                mView?.invalidate()
            }
        }
        return true
    }

    private fun scrollBy(dy: Float) {
        var offset = mOffset + dy
        if (offset < 0 && mNeighbour != Direction.NEXT) {
            offset = loadNeighbour(Direction.NEXT, offset)
        } else if (offset > 0 && mNeighbour != Direction.PRE) {
            offset = loadNeighbour(Direction.PRE, offset)
        }
        if (mNeighbour == Direction.NEXT && offset <= -mScreenHeight) {
            swap()
            offset += mScreenHeight
        } else if (mNeighbour == Direction.PRE && offset >= mScreenHeight) {
            swap()
            offset -= mScreenHeight
        }
        mOffset = offset
    }

    /** Puts the page before or after the shown one into mOther; without one, stops at 0. */
    private fun loadNeighbour(direction: Direction, offset: Float): Float {
        if (mNeighbour != Direction.NONE) {
            mListener.pageCancel()
            mNeighbour = Direction.NONE
        }
        mFillTarget = mOther
        val hasPage = if (direction == Direction.NEXT) mListener.hasNext() else mListener.hasPrev()
        mFillTarget = mShown
        if (hasPage) {
            mNeighbour = direction
            return offset
        }
        mScroller.forceFinished(true)
        return 0f
    }

    private fun swap() {
        val bitmap = mShown
        mShown = mOther
        mOther = bitmap
        mFillTarget = mShown
        mNeighbour = Direction.NONE
    }

    override fun scrollAnim() {
        if (mScroller.computeScrollOffset()) {
            val y = mScroller.currY
            scrollBy((y - mLastScrollY).toFloat())
            mLastScrollY = y
            if (mScroller.isFinished) isRunning = false
            mView?.postInvalidate()
        } else if (isRunning && mVelocity == null) {
            isRunning = false
        }
    }

    override fun abortAnim() {
        if (!mScroller.isFinished) mScroller.abortAnimation()
        isRunning = false
    }

    override fun draw(canvas: Canvas) {
        val top = mMarginHeight
        val bottom = mScreenHeight - mMarginHeight
        canvas.save()
        canvas.clipRect(0, top, mScreenWidth, bottom)
        canvas.drawBitmap(mShown, 0f, mOffset, null)
        when (mNeighbour) {
            Direction.NEXT -> canvas.drawBitmap(mOther, 0f, mOffset + mScreenHeight, null)
            Direction.PRE -> canvas.drawBitmap(mOther, 0f, mOffset - mScreenHeight, null)
            else -> {}
        }
        canvas.restore()
        if (top > 0) {
            mBandSrc.set(0, 0, mScreenWidth, top)
            canvas.drawBitmap(mShown, mBandSrc, mBandSrc, null)
            mBandSrc.set(0, bottom, mScreenWidth, mScreenHeight)
            canvas.drawBitmap(mShown, mBandSrc, mBandSrc, null)
        }
    }
}
