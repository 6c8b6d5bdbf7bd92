/*
 * Extends ConsecutiveScrollerLayout so that touches are reported to one optional callback without
 * consuming any event. dispatchTouchEvent records the down point and fires the callback on each
 * move more than 25px away on either axis, so one gesture can fire it many times. onTouch fires it
 * too and returns false.
 */
package com.daltedex.literaturemodule.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.donkingliang.consecutivescroller.ConsecutiveScrollerLayout
import kotlin.math.abs

class TouchConsecutiveScrollerLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null) : ConsecutiveScrollerLayout(context, attrs), View.OnTouchListener {

    private var downX = 0f
    private var downY = 0f

    init {
        setOnTouchListener(this)
    }

    /**
     * Only one callback is kept, and setTouchCallback replaces any earlier one.
     */
    private var touchCallback: (() -> Unit)? = null

    /**
     * For example, a down at (100,100) followed by a move to (110,130) fires the callback, because
     * dy 30 is greater than 25.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        when (ev?.action) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
            }
            MotionEvent.ACTION_MOVE -> {
                val moveX = ev.x
                val moveY = ev.y
                // notify once the finger moved more than 25px from the down point
                if (abs(moveX - downX) > 25 || abs(moveY - downY) > 25) {
                    touchCallback?.invoke()
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        touchCallback?.invoke()
        return false
    }

    fun setTouchCallback(callback: () -> Unit) {
        this.touchCallback = callback
    }
}
