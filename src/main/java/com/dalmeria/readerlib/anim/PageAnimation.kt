package com.dalmeria.readerlib.anim

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.MotionEvent
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.Scroller

/**
 * Base of the page-turn animations of ReaderView. The page factory draws pages into
 * getNextBitmap(); the animation decides what of its bitmaps is on screen while a finger drags or
 * the Scroller runs, and asks its listener whether a neighbour page exists before turning.
 */
abstract class PageAnimation(
    protected val mScreenWidth: Int,
    protected val mScreenHeight: Int,
    protected val mMarginWidth: Int,
    protected val mMarginHeight: Int,
    protected var mView: View?,
    protected val mListener: OnPageChangeListener
) {

    constructor(screenWidth: Int, screenHeight: Int, view: View, listener: OnPageChangeListener) :
            this(screenWidth, screenHeight, 0, 0, view, listener)

    /** Size of the area that turns: the screen less the margins on both sides. */
    protected val mViewWidth = mScreenWidth - mMarginWidth * 2
    protected val mViewHeight = mScreenHeight - mMarginHeight * 2

    protected val mScroller = Scroller(mView!!.context, LinearInterpolator())

    protected var mDirection = Direction.NONE

    /** True while a finger drags a turn or the Scroller moves the page. */
    var isRunning = false
        protected set

    protected var mStartX = 0f
    protected var mStartY = 0f
    protected var mTouchX = 0f
    protected var mTouchY = 0f
    protected var mLastX = 0f
    protected var mLastY = 0f

    fun setStartPoint(x: Float, y: Float) {
        mStartX = x
        mStartY = y
        mLastX = x
        mLastY = y
    }

    open fun setTouchPoint(x: Float, y: Float) {
        mLastX = mTouchX
        mLastY = mTouchY
        mTouchX = x
        mTouchY = y
    }

    open fun setDirection(direction: Direction) {
        mDirection = direction
    }

    fun getDirection(): Direction = mDirection

    open fun startAnim() {
        isRunning = true
        mView?.postInvalidate()
    }

    open fun clear() {
        mView = null
    }

    abstract fun onTouchEvent(event: MotionEvent): Boolean

    abstract fun draw(canvas: Canvas)

    /** One animation step; ReaderView calls it from computeScroll. */
    abstract fun scrollAnim()

    /** Ends a running animation at once, at its end position. */
    abstract fun abortAnim()

    /** The bitmap the page factory draws the next page into. */
    abstract fun getNextBitmap(): Bitmap?

    /** The page now on screen. */
    abstract val bgBitmap: Bitmap?

    enum class Direction(val isHorizontal: Boolean) {
        NONE(true),
        NEXT(true),
        PRE(true),
        UP(false),
        DOWN(false)
    }

    interface OnPageChangeListener {
        fun hasPrev(): Boolean

        fun hasNext(): Boolean

        fun pageCancel()
    }
}
