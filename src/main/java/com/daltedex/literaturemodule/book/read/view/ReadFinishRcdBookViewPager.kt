/*
 * A ViewPager that decides, per gesture, whether its parent may intercept touches. Both overrides
 * share lastX and lastY, which are set only on ACTION_DOWN, so every move is measured from the
 * touch-down point rather than from the previous event. A drag counts as horizontal when four
 * times its horizontal distance exceeds its vertical distance. Such a drag stays with the pager
 * only if it can still page that way; otherwise the parent may take it.
 */
package com.daltedex.literaturemodule.book.read.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

import kotlin.math.abs

class ReadFinishRcdBookViewPager @JvmOverloads constructor(context: Context, set: AttributeSet? = null)
    : ViewPager(context, set) {

    private var lastX = 0
    private var lastY = 0

    // Keeps the parent from intercepting while the pager can still scroll in the drag direction.
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val x = ev.x.toInt()
        val y = ev.y.toInt()
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                lastX = x
                lastY = y
                parent.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                val xDist = x - lastX
                val yDist = y - lastY
                // Example: a drag of 10 px across and 35 down gives 40 > 35, so it is horizontal;
                // 45 down would hand the gesture to the parent.
                if (abs(xDist) * 4 > abs(yDist)) {
                    // A finger moving left asks whether there is a later page (direction 1);
                    // moving right or not at all checks for an earlier one.
                    if (x < lastX) {
                        if (canScrollHorizontally(1)) {
                            parent.requestDisallowInterceptTouchEvent(true)
                        } else {
                            parent.requestDisallowInterceptTouchEvent(false)
                        }
                    } else {
                        if (canScrollHorizontally(-1)) {
                            parent.requestDisallowInterceptTouchEvent(true)
                        } else {
                            parent.requestDisallowInterceptTouchEvent(false)
                        }
                    }
                } else {
                    parent.requestDisallowInterceptTouchEvent(false)
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                parent.requestDisallowInterceptTouchEvent(false)
            }
            MotionEvent.ACTION_UP -> {
                parent.requestDisallowInterceptTouchEvent(false)
            }
        }
        // The pager's own touch handling runs after the parent flag is set, whichever branch was
        // taken.
        return super.dispatchTouchEvent(ev)
    }

    // A mostly horizontal drag is taken only if the pager can scroll that way.
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        val x = ev.x.toInt()
        val y = ev.y.toInt()
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                lastX = x
                lastY = y
            }
            MotionEvent.ACTION_MOVE -> {
                val xDist = x - lastX
                val yDist = y - lastY
                if (abs(xDist) * 4 > abs(yDist)) {
                    if (x < lastX) {
                        return canScrollHorizontally(1)
                    } else {
                        return canScrollHorizontally(-1)
                    }
                }
            }
        }
        // Mostly vertical moves and all other actions fall back to ViewPager's own decision.
        return super.onInterceptTouchEvent(ev)
    }
}
