/*
 * A ConstraintLayout that the user can drag around its parent, which snaps to the nearer side edge
 * on release and turns a tap into a click on the child under the finger. It intercepts every
 * touch, and onTouchEvent routes down, move, up and cancel to handlers that share the raw
 * coordinate fields and the mDragging flag. Movement is applied by changing the left and top
 * margins, which only happens when the layout params are MarginLayoutParams. The snap target is
 * stored in mFinalX and mFinalY for callers.
 */
package com.daltedex.literaturemodule.audio.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import app.util.dimen.DimenUtils
import com.daltedex.library.utils.StatusBarUtil
import kotlin.math.abs

open class BaseFloatView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ConstraintLayout(context, attrs) {

    private val mTouchSlop: Int
    private var mLastRawX = 0f
    private var mLastRawY = 0f
    private var mDownRawX = 0f
    private var mDownRawY = 0f
    private var mDragging = false
    private var mAnimator: ValueAnimator? = null

    /**
     * computeSnapX uses this stored width, not the measured width, to find the centre and the
     * right-edge position.
     */
    private var mViewWidth = DimenUtils.dpToPx(136)

    init {
        DimenUtils.dpToPx(48)
    }

    private var mEdgeMarginLeft = DimenUtils.dpToPx(8f)
    private var mEdgeMarginRight = DimenUtils.dpToPx(8f)
    /**
     * Smallest allowed top: status bar height plus 48 dp, enforced by clampTop.
     */
    private val mTopBoundary = StatusBarUtil.getStatusBarHeight(getContext()) + DimenUtils.dpToPx(48f)

    /**
     * clampTop keeps top at or below parent height minus this margin.
     */
    private val mBottomMargin = DimenUtils.dpToPx(104f)

    /**
     * Both stay -1 until animateTo runs a snap with nonzero movement.
     */
    internal var mFinalX = -1
    internal var mFinalY = -1

    init {
        mTouchSlop = ViewConfiguration.get(context).scaledTouchSlop
        isClickable = true
    }

    protected fun setEdgeMargins(left: Int, right: Int) {
        mEdgeMarginLeft = left
        mEdgeMarginRight = right
    }

    protected fun setViewWidth(width: Int, height: Int) {
        mViewWidth = width
    }

    override fun onDetachedFromWindow() {
        super<ConstraintLayout>.onDetachedFromWindow()
        mAnimator?.cancel()
    }

    /**
     * Every gesture, even one starting on a child, comes to onTouchEvent here, so taps reach
     * children only through dispatchClickAt.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return true
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event == null) {
            return true
        }
        when (event.action) {
            MotionEvent.ACTION_DOWN -> onTouchDown(event)
            MotionEvent.ACTION_MOVE -> {
                onTouchMove(event)
            }
            MotionEvent.ACTION_UP -> {
                onTouchUp(event)
            }
            // CANCEL takes the same path as UP during a drag, so an interrupted drag still snaps to
            // an edge. Without a drag it only resets and never clicks.
            MotionEvent.ACTION_CANCEL -> {
                if (mDragging) onTouchUp(event) else resetTouchState()
            }
        }
        return true
    }

    private fun onTouchDown(event: MotionEvent) {
        mDownRawX = event.rawX
        mDownRawY = event.rawY
        mLastRawX = event.rawX
        mLastRawY = event.rawY
        mDragging = false
    }

    private fun onTouchMove(event: MotionEvent) {
        val rawX = event.rawX
        val rawY = event.rawY
        val dx = (rawX - mLastRawX).toInt()
        val dy = (rawY - mLastRawY).toInt()
        // A drag begins only once the finger has moved past the slop from the down point; after
        // that every move applies, using dx and dy measured from the previous event.
        if (mDragging || isBeyondTouchSlop(abs(rawX - mDownRawX).toInt(), abs(rawY - mDownRawY).toInt())) {
            // Stops a running snap so it does not fight the finger.
            mAnimator?.cancel()
            mDragging = true
            dragBy(left + dx, top + dy, dx, dy)
        }
        mLastRawX = event.rawX
        mLastRawY = event.rawY
    }

    private fun onTouchUp(event: MotionEvent) {
        if (mDragging) {
            val parentView = parent as? View
            if (parentView != null) {
                val finalX = computeSnapX(parentView)
                // Only the horizontal position is animated; top stays where the drag left it.
                animateTo(finalX, top)
            }
        } else {
            dispatchClickAt(this, event.x, event.y)
        }
        mDragging = false
        resetTouchState()
    }

    private fun dragBy(targetLeft: Int, targetTop: Int, dx: Int, dy: Int) {
        val currentLeft = left
        val currentTop = top
        val newLeft = targetLeft
        // Only the vertical position is clamped; horizontally the view may leave the parent until
        // the snap.
        val newTop = clampTop(targetTop)
        if (dx != 0) {
            offsetLeftMargin(this, newLeft - currentLeft)
        }
        if (dy != 0) {
            offsetTopMargin(this, newTop - currentTop)
        }
    }

    private fun isBeyondTouchSlop(dx: Int, dy: Int): Boolean {
        // Squared distances are compared; with a slop of 24, a move of (15, 20) gives 625 > 576,
        // so the drag starts.
        return dx * dx + dy * dy > mTouchSlop * mTouchSlop
    }

    private fun clampTop(targetTop: Int): Int {
        val parentView = parent as? View ?: return targetTop
        return targetTop.coerceAtLeast(mTopBoundary).coerceAtMost(parentView.height - mBottomMargin)
    }

    private fun animateTo(newLeft: Int, newTop: Int) {
        val startLeft = left
        val startTop = top
        val dx = newLeft - startLeft
        val dy = newTop - startTop
        if (dx == 0 && dy == 0) return
        mFinalX = newLeft
        mFinalY = newTop
        val parentWidth = (parent as? View)?.width ?: 0
        // Duration scales with the horizontal distance relative to half the parent width
        val duration = (abs(dx) * 250L / (parentWidth / 2)).coerceAtLeast(250L).coerceAtLeast(0L)
        mAnimator = ValueAnimator.ofInt(startLeft, newLeft)
            .setDuration(duration)
            .apply {
                addUpdateListener { animation ->
                    val animatedLeft = animation.animatedValue as Int
                    offsetLeftMargin(this@BaseFloatView, animatedLeft - left)
                }
            }
        mAnimator?.start()
    }

    // Performs a click on the deepest clickable view under the given point
    private fun dispatchClickAt(view: View?, x: Float, y: Float): Boolean {
        // Children are tried before the group itself, so a clickable child wins over this
        // clickable container; x and y are in this view's coordinates.
        if (view is ViewGroup && view.childCount >= 0) {
            var idx = 0
            while (idx <= view.childCount) {
                if (dispatchClickAt(view.getChildAt(idx), x, y)) return true
                idx++
            }
        }
        if (view != null && view.isClickable && isPointInView(view, x, y)) {
            view.performClick()
            return true
        }
        return false
    }

    private fun computeSnapX(parentView: View): Int {
        val parentWidth = parentView.width
        val viewCenterX = left + mViewWidth / 2
        // Example: mViewWidth 408, left 400 gives centre 604, beyond half of 1080, so the result
        // is 1080 - 408 - 24 = 648.
        return if (viewCenterX < parentWidth / 2) {
            mEdgeMarginLeft
        } else {
            parentWidth - mViewWidth - mEdgeMarginRight
        }
    }

    /**
     * mDragging is not cleared here; onTouchUp clears it and onTouchDown resets it for the next
     * gesture.
     */
    private fun resetTouchState() {
        mDownRawX = 0f
        mDownRawY = 0f
        mLastRawX = 0f
        mLastRawY = 0f
    }

    private fun offsetTopMargin(view: View, delta: Int) {
        val lp = view.layoutParams as? MarginLayoutParams ?: return
        lp.topMargin += delta
        view.layoutParams = lp
    }

    private fun isPointInView(view: View, x: Float, y: Float): Boolean {
        var offsetX = 0f
        var offsetY = 0f
        var current: View? = view
        // Adds the x and y of the view and each ancestor below this one, giving its bounds in the
        // same coordinates as event.x and event.y.
        while (current != null && current !== this) {
            offsetX += current.x
            offsetY += current.y
            current = current.parent as? View
        }
        val rect = RectF(
            offsetX,
            offsetY,
            offsetX + view.measuredWidth,
            offsetY + view.measuredHeight
        )
        return rect.contains(x, y)
    }

    private fun offsetLeftMargin(view: View, delta: Int) {
        val lp = view.layoutParams as? MarginLayoutParams ?: return
        lp.leftMargin += delta
        view.layoutParams = lp
    }

    /**
     * Return the last snap target, or -1 before any snap.
     */
    fun getMFinalX(): Int {
        return mFinalX
    }

    fun getMFinalY(): Int {
        return mFinalY
    }

    companion object
}
