/*
 * A RecyclerView that draws no overscroll glow and settles conflicts with a scrolling parent. On
 * each touch it compares raw screen coordinates with those of the previous event. While movement
 * is mostly horizontal, it stops the parent from intercepting the gesture. Once vertical movement
 * dominates, it lets the parent take over.
 */
package com.daltedex.literaturemodule.book.store.v2.view

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.EdgeEffect
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs

class HorizontalEdgeFadingRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : RecyclerView(context, attrs, defStyle) {
    /**
     * Raw coordinates of the last DOWN or MOVE event; they are updated on every such event, so
     * each comparison uses the distance since the previous event.
     */
    private var lastX: Int = 0
    private var lastY: Int = 0

    init {
        /**
         * 去除边沿效果
         */
        edgeEffectFactory = object : EdgeEffectFactory() {
            override fun createEdgeEffect(view: RecyclerView, direction: Int): EdgeEffect {
                // Returning false from draw paints nothing and asks for no further frames, which
                // removes the overscroll glow.
                return object : EdgeEffect(context) {
                    override fun draw(canvas: Canvas?): Boolean {
                        return false
                    }
                }
            }
        }
    }

    /**
     * 滑动冲突处理
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        var ret = 0
        val x = event.rawX.toInt()
        val y = event.rawY.toInt()
        if (event.action == MotionEvent.ACTION_DOWN) {
            lastX = x
            lastY = y
            // The gesture is claimed at the start so the parent cannot intercept before the
            // direction is known.
            parent.requestDisallowInterceptTouchEvent(true)
            ret = 0
        } else if (event.action == MotionEvent.ACTION_MOVE) {
            // ret is always 0 here, so the test reduces to horizontal delta >= vertical delta. For
            // example, dx 5 and dy 3 keeps the gesture; dx 2 and dy 6 releases it to the parent. A
            // tie keeps the gesture.
            if (abs(x - lastX) + ret - (abs(y - lastY)) >= ret) {
                parent.requestDisallowInterceptTouchEvent(true)
                ret = 0
            } else {
                parent.requestDisallowInterceptTouchEvent(false)
            }
            lastX = x
            lastY = y
        }
        // The event is always passed on, so the list's own scrolling and clicks are unaffected.
        return super.dispatchTouchEvent(event)
    }
}
