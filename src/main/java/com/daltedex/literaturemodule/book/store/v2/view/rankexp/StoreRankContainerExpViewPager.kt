/*
 * A ViewPager that shares horizontal swipes with a scrollable child and vertical swipes with its
 * parent. dispatchTouchEvent blocks the parent from intercepting while a gesture looks horizontal.
 * onInterceptTouchEvent takes the gesture from the child only when childListener reports that the
 * child has reached its edge in the swipe direction. Both methods set startX and startY on
 * ACTION_DOWN and measure later moves from that point.
 */
package com.daltedex.literaturemodule.book.store.v2.view.rankexp

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager
import kotlin.math.abs

class StoreRankContainerExpViewPager : ViewPager {
    private var startX = 0
    private var startY = 0

    constructor(context: Context) : this(context, null) {}

    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs) {}

    /**
     * With this null, childListener?.canScroll(...) == false is false, so the pager never
     * intercepts a horizontal move.
     */
    var childListener: ChildScrollListener? = null

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val x = ev.x
        val y = ev.y
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                startX = x.toInt()
                startY = y.toInt()
                // Claims the gesture at once, so the parent cannot take it before any movement has
                // been measured.
                parent.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL, 4 -> parent.requestDisallowInterceptTouchEvent(false)
            MotionEvent.ACTION_MOVE -> {
                val endX = x.toInt()
                val endY = y.toInt()
                val disX = abs(endX - startX)
                val disY = abs(endY - startY)
                // A move counts as horizontal when the sideways distance is more than a quarter of
                // the vertical one; for example, 10 px across and 30 px down gives 40 > 30, so the
                // parent stays blocked.
                if (disX * 4 > disY) {
                    parent.requestDisallowInterceptTouchEvent(true)

                } else {
                    // Mostly vertical moves let the parent intercept the gesture.
                    parent.requestDisallowInterceptTouchEvent(false)
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        val x = ev.x
        val y = ev.y

        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                startX = x.toInt()
                startY = y.toInt()
            }

            MotionEvent.ACTION_MOVE -> {
                val endX = x.toInt()
                val endY = y.toInt()
                val disX = abs(endX - startX)
                val disY = abs(endY - startY)
                // Intercept a horizontal swipe only once the child can no longer scroll that way
                if (disX * 4 > disY) {
                    // A finger moving right brings content from the left into view, so the child
                    // is asked about direction -1.
                    if (endX >= startX) {
                        return if (childListener?.canScroll(-1) == false) {
                            // Even when the child is at its edge, the pager intercepts only if it
                            // can scroll that way itself.
                            canScrollHorizontally(-1)
                        } else {
                            false
                        }
                    } else {
                        return if (childListener?.canScroll(1) == false) {
                            canScrollHorizontally(1)
                        } else {
                            false
                        }
                    }
                } else {
                    return false
                }
            }
        }
        // Down events and other actions fall through to ViewPager, so it still tracks where the
        // gesture started.
        return super.onInterceptTouchEvent(ev)
    }
}
