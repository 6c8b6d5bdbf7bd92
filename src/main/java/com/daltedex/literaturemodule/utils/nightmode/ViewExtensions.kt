/*
 * Small view helpers: a dp-to-pixel conversion that uses the system display metrics, a top-margin
 * setter built on it, a string-to-int key made by summing bytes, and tap-to-item detection for
 * RecyclerView. The tap helper passes every touch to a GestureDetector from inside an item touch
 * listener but never intercepts, so scrolling and child views keep their own handling.
 */
package com.daltedex.literaturemodule.utils.nightmode

import android.content.res.Resources
import android.util.TypedValue
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView

/**
 * Only acts when the current layout params carry margins; otherwise the call does nothing.
 */
fun View.setMarginTop(dp: Int) {
    (layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
        topMargin = dpToPx(dp)
    }
}

private val fitXy = ImageView.ScaleType.FIT_XY
private val centerCrop = ImageView.ScaleType.CENTER_CROP
private val center = ImageView.ScaleType.CENTER
private val centerInside = ImageView.ScaleType.CENTER_INSIDE
private val fitCenter = ImageView.ScaleType.FIT_CENTER
private val fitEnd = ImageView.ScaleType.FIT_END
private val matrix = ImageView.ScaleType.MATRIX
private val fitStart = ImageView.ScaleType.FIT_START

/**
 * Uses system resources rather than a context, so the density is the device default. The result is
 * truncated, e.g. 3 dp at density 2.625 is 7.875 and becomes 7.
 */
fun dpToPx(dp: Int): Int {
    val metrics = Resources.getSystem().displayMetrics
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), metrics).toInt()
}

/**
 * Sums the signed bytes of the string's encoded form, so bytes above 127 subtract; e.g. "ab" gives
 * 97 + 98 = 195. A sum of 48, the code of '0', maps to 0.
 */
fun String.toLayoutId() = run {
    val sum = this.toByteArray().sum()
    if (sum == '0'.toByte().toInt()) {
        0
    } else {
        sum
    }
}

/**
 * Each call adds another touch listener, so calling it twice delivers each tap twice.
 */
fun RecyclerView.setOnItemClickListener(listener: (View, Int) -> Unit) {
    this.addOnItemTouchListener(object : RecyclerView.OnItemTouchListener{
        override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
            // apply runs the detector on the event and still returns false, so the RecyclerView
            // never routes the gesture to this listener's onTouchEvent.
            return false.apply { gestureDetector.onTouchEvent(e) }
        }

        override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}

        override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}

        private val gestureDetector = GestureDetector(context, object : GestureDetector.OnGestureListener{
            override fun onShowPress(e: MotionEvent?) {}

            override fun onScroll(e1: MotionEvent?, e2: MotionEvent?, distanceX: Float, distanceY: Float): Boolean {
                return false
            }

            override fun onDown(e: MotionEvent?): Boolean {
                return false
            }

            // Reports the child under the tap point and its adapter position, which can be
            // RecyclerView.NO_POSITION (-1) for a child being removed; taps outside any child are
            // dropped. A press held long enough to become a long press does not reach here.
            override fun onSingleTapUp(e: MotionEvent?): Boolean {
                if (e != null) {
                    findChildViewUnder(e.x, e.y)?.let {
                        listener(it, getChildAdapterPosition(it))
                    }
                }
                return false
            }

            override fun onLongPress(e: MotionEvent?) {}

            override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
                return false
            }

        })
    })
}
