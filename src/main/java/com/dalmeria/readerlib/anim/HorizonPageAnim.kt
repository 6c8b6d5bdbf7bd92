package com.dalmeria.readerlib.anim

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration

/**
 * Left/right page turns. Two bitmaps: mCurBitmap is the page the turn starts from and
 * mNextBitmap the page it goes to. Between turns mNextBitmap is the page on screen, and
 * changePage() swaps them when the factory is about to draw a new page (ReaderView.drawNextPage).
 *
 * A drag picks its direction on the first move (the host may have set it already); moving back
 * against that direction marks the turn as cancelled. A tap on the left half goes back, on the
 * right half forward. When a cancelled turn ends, the listener's pageCancel() restores the
 * factory and the bitmaps are swapped back.
 */
abstract class HorizonPageAnim(
    screenWidth: Int, screenHeight: Int, marginWidth: Int, marginHeight: Int,
    view: View, listener: OnPageChangeListener
) : PageAnimation(screenWidth, screenHeight, marginWidth, marginHeight, view, listener) {

    constructor(screenWidth: Int, screenHeight: Int, view: View, listener: OnPageChangeListener) :
            this(screenWidth, screenHeight, 0, 0, view, listener)

    protected var mCurBitmap: Bitmap = Bitmap.createBitmap(mViewWidth, mViewHeight, Bitmap.Config.RGB_565)
    protected var mNextBitmap: Bitmap = Bitmap.createBitmap(mViewWidth, mViewHeight, Bitmap.Config.RGB_565)

    private var mCancel = false
    protected val isCancel: Boolean
        get() = mCancel

    private var isMove = false
    private var isTurnStarted = false
    private var noNext = false
    private var isDragging = false
    private val mTouchSlop = ViewConfiguration.get(view.context).scaledTouchSlop

    private var mScrollAnimListener: ScrollAnimListener? = null

    fun setCancel(cancel: Boolean) {
        mCancel = cancel
    }

    fun setScrollAnimListener(listener: ScrollAnimListener?) {
        mScrollAnimListener = listener
    }

    /** Swaps the two page bitmaps: the page on screen becomes the one the turn starts from. */
    fun changePage() {
        val bitmap = mCurBitmap
        mCurBitmap = mNextBitmap
        mNextBitmap = bitmap
    }

    abstract fun drawStatic(canvas: Canvas)

    abstract fun drawMove(canvas: Canvas)

    override fun getNextBitmap(): Bitmap = mNextBitmap

    override val bgBitmap: Bitmap
        get() = mNextBitmap

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.x
        val y = event.y
        setTouchPoint(x, y)
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                if (isRunning) abortAnim()
                setStartPoint(x, y)
                setTouchPoint(x, y)
                isMove = false
                isTurnStarted = false
                noNext = false
                mCancel = false
                mDirection = Direction.NONE
            }
            MotionEvent.ACTION_MOVE -> {
                if (!isMove) {
                    isMove = Math.abs(mStartX - x) > mTouchSlop || Math.abs(mStartY - y) > mTouchSlop
                }
                if (!isMove) return true
                if (!isTurnStarted) {
                    isTurnStarted = true
                    val direction = if (mDirection != Direction.NONE) mDirection
                    else if (x - mStartX > 0) Direction.PRE else Direction.NEXT
                    setDirection(direction)
                    val hasPage = if (direction == Direction.PRE) mListener.hasPrev() else mListener.hasNext()
                    if (!hasPage) {
                        noNext = true
                        return true
                    }
                }
                if (noNext) return true
                // Moving back against the turn direction cancels it; moving on resumes it.
                if (x != mLastX) {
                    mCancel = if (mDirection == Direction.NEXT) x - mLastX > 0 else x - mLastX < 0
                }
                isDragging = true
                isRunning = true
                mView?.invalidate()
            }
            MotionEvent.ACTION_UP -> {
                isDragging = false
                if (!isMove) {
                    setDirection(if (x < mScreenWidth / 2) Direction.PRE else Direction.NEXT)
                    val hasPage = if (mDirection == Direction.PRE) mListener.hasPrev() else mListener.hasNext()
                    if (!hasPage) return true
                    mCancel = false
                } else if (noNext) {
                    return true
                }
                startAnim()
                mView?.invalidate()
            }
            MotionEvent.ACTION_CANCEL -> {
                isDragging = false
                if (isTurnStarted && !noNext) {
                    mCancel = true
                    startAnim()
                    mView?.invalidate()
                }
            }
        }
        return true
    }

    /**
     * Where the raw touch point ends when the Scroller is done: the start point for a cancelled
     * turn, one page width beyond it otherwise.
     */
    protected open fun animTarget(): PointF {
        return when {
            mCancel -> PointF(mStartX, mStartY)
            mDirection == Direction.NEXT -> PointF(mStartX - mViewWidth, mStartY)
            else -> PointF(mStartX + mViewWidth, mStartY)
        }
    }

    override fun startAnim() {
        super.startAnim()
        val target = animTarget()
        val dx = (target.x - mTouchX).toInt()
        val dy = (target.y - mTouchY).toInt()
        val duration = Math.max(100, 400 * Math.abs(dx) / Math.max(1, mViewWidth))
        mScroller.startScroll(mTouchX.toInt(), mTouchY.toInt(), dx, dy, duration)
    }

    override fun draw(canvas: Canvas) {
        if (isRunning) drawMove(canvas) else drawStatic(canvas)
    }

    override fun scrollAnim() {
        if (mScroller.computeScrollOffset()) {
            setTouchPoint(mScroller.currX.toFloat(), mScroller.currY.toFloat())
            if (mScroller.finalX == mScroller.currX && mScroller.finalY == mScroller.currY) {
                finishAnim(false)
            }
            mView?.postInvalidate()
        } else if (isRunning && !isDragging) {
            // Modes without a Scroller run (NonePageAnim) end here after the finger is lifted.
            finishAnim(false)
            mView?.postInvalidate()
        }
    }

    override fun abortAnim() {
        if (!isRunning) return
        mScroller.abortAnimation()
        isDragging = false
        val target = animTarget()
        setTouchPoint(target.x, target.y)
        finishAnim(true)
        mView?.postInvalidate()
    }

    private fun finishAnim(aborted: Boolean) {
        isRunning = false
        if (mCancel) {
            mListener.pageCancel()
            changePage()
            mCancel = false
            if (aborted) mScrollAnimListener?.onAnimAbort() else mScrollAnimListener?.onCancelAnimEnd()
        } else {
            if (aborted) mScrollAnimListener?.onAnimAbort() else mScrollAnimListener?.onScrollAnimEnd()
        }
    }

    interface ScrollAnimListener {
        fun onScrollAnimEnd()

        fun onCancelAnimEnd()

        fun onAnimAbort()
    }
}
