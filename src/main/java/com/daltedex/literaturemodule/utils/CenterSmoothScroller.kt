/*
 * Smoothly scrolls a RecyclerView so that the target item ends up centred in the list, not just
 * visible. When the base scroller finds the target view, onTargetFound measures the gap between
 * the view's centre and the parent's centre along the scroll axis. It then passes that offset,
 * with a linear interpolator, to the scroll action.
 */
package com.daltedex.literaturemodule.utils

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.OrientationHelper
import androidx.recyclerview.widget.RecyclerView

class CenterSmoothScroller(context: Context): LinearSmoothScroller(context) {

    private fun getCenterOffset(
        layoutManager: RecyclerView.LayoutManager,
        targetView: View,
        orientationHelper: OrientationHelper
    ): Int {
        val viewHalf = orientationHelper.getDecoratedMeasurement(targetView) / 2
        val targetCenter = orientationHelper.getDecoratedStart(targetView) + viewHalf
        val parentCenter = if (layoutManager.clipToPadding) {
            orientationHelper.startAfterPadding + orientationHelper.totalSpace / 2
        } else {
            orientationHelper.end / 2
        }
        // Example: a view that starts at 300 with height 100 has its centre at 350. With no
        // padding and a total space of 1000, the parent centre is 500, so the result is -150.
        // Scrolling by -150 moves the content so the view's centre lands on 500.
        return targetCenter - parentCenter
    }

    override fun onTargetFound(
        targetView: View,
        state: RecyclerView.State,
        action: Action
    ) {
        val layoutManager = layoutManager!!
        val orientationHelper = getOrientationHelper(this.layoutManager!!)!!
        val centerOffset = getCenterOffset(layoutManager, targetView, orientationHelper)
        val distance = calculateTimeForScrolling(centerOffset)
        // The base scroller's time for the offset is multiplied by twenty. A zero offset gives
        // zero time, which leaves the action unchanged.
        val time = distance * 20
        if (time > 0) {
            if (this.layoutManager!!.canScrollVertically()) {
                action.update(0, centerOffset, time, mLinearInterpolator)
            } else {
                action.update(centerOffset, 0, time, mLinearInterpolator)
            }
        }
    }

    private fun getOrientationHelper(layoutManager: RecyclerView.LayoutManager): OrientationHelper? {
        return when {
            layoutManager.canScrollVertically() -> {
                OrientationHelper.createVerticalHelper(layoutManager)
            }
            layoutManager.canScrollHorizontally() -> {
                OrientationHelper.createHorizontalHelper(layoutManager)
            }
            else -> null
        }
    }
}
