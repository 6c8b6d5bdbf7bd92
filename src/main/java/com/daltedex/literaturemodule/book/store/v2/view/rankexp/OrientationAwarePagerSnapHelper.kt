/*
 * Aligns the start edge of the nearest child with the list's start line, taken after padding when
 * the list clips to padding, instead of using PagerSnapHelper's centre alignment. findSnapView
 * picks the child whose decorated start is closest to that line. calculateDistanceToFinalSnap then
 * returns how far to scroll on each axis to put that child's start on the line. Both orientation
 * helpers are created on first use and then reused by every later call.
 */
package com.daltedex.literaturemodule.book.store.v2.view.rankexp

import android.view.View
import androidx.recyclerview.widget.OrientationHelper
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

class OrientationAwarePagerSnapHelper : PagerSnapHelper() {

    /**
     * Created lazily by getVerticalHelper and kept for the life of this snap helper.
     */
    private var verticalHelper: OrientationHelper? = null

    private var horizontalHelper: OrientationHelper? = null


    override fun calculateDistanceToFinalSnap(
        layoutManager: RecyclerView.LayoutManager,
        targetView: View
    ): IntArray? {
        // Index 0 is the x distance and index 1 the y distance; an axis the layout manager cannot
        // scroll gets 0.
        return IntArray(2).also {
            it[0] = if (layoutManager.canScrollHorizontally()) {
                //横向滑动
                distanceToStart(
                    layoutManager,
                    targetView,
                    getHorizontalHelper(layoutManager)
                )
            } else {
                0
            }

            it[1] = if (layoutManager.canScrollVertically()) {
                //竖向滑动
                distanceToStart(
                    layoutManager,
                    targetView,
                    getVerticalHelper(layoutManager)
                )
            } else {
                0
            }
        }
    }

    override fun findSnapView(layoutManager: RecyclerView.LayoutManager): View? {
        // Vertical is checked first, so a layout manager that scrolls both ways is measured along
        // the vertical axis.
        return if (layoutManager.canScrollVertically()){
            //竖向滑动
            findClosestChild(layoutManager, getVerticalHelper(layoutManager))
        } else {
            // 横向滑动
            findClosestChild(layoutManager, getHorizontalHelper(layoutManager))
        }
    }

    private fun getHorizontalHelper(layoutManager: RecyclerView.LayoutManager): OrientationHelper {
        return horizontalHelper
            ?: OrientationHelper.createHorizontalHelper(layoutManager).also {
                horizontalHelper = it
            }
    }
    /**
     * A positive result means the child starts after the start line, so the list scrolls forward;
     * for example, a decorated start of 150 with 40 of start padding gives 110. Without
     * clipToPadding the distance is measured from 0.
     */
    private fun distanceToStart(
        layoutManager: RecyclerView.LayoutManager,
        targetView: View,
        helper: OrientationHelper?
    ): Int {
        val distanceToStart: Int

        distanceToStart = if (layoutManager.clipToPadding) {
            (helper?.getDecoratedStart(targetView) ?: 0) - (helper?.startAfterPadding ?: 0)
        } else {
            helper?.getDecoratedStart(targetView) ?: 0
        }
        return distanceToStart
    }

    private fun getVerticalHelper(layoutManager: RecyclerView.LayoutManager): OrientationHelper {
        return verticalHelper
            ?: OrientationHelper.createVerticalHelper(layoutManager).also {
                verticalHelper = it
            }
    }

    private fun findClosestChild(
        layoutManager: RecyclerView.LayoutManager,
        helper: OrientationHelper?
    ): View? {
        val childCount = layoutManager.childCount
        // With no attached children there is nothing to snap to, so null is returned.
        if (childCount == 0) return null

        var closestChild: View? = null
        var startAfterPadding: Int
        var viewCenter: Int
        if (layoutManager.clipToPadding) {
            startAfterPadding = helper?.startAfterPadding ?: 0
        } else {
            startAfterPadding = 0
        }
        // Starting at MAX_VALUE lets the first child always become the initial candidate.
        var absDistance = Integer.MAX_VALUE

        for (i in 0 until childCount) {
            val child = layoutManager.getChildAt(i)

            // viewCenter holds the child's decorated start edge, which is the edge this helper
            // aligns.
            viewCenter = helper?.getDecoratedStart(child) ?: 0
            val absViewDistance = Math.abs(viewCenter - startAfterPadding)
            // The comparison is strict, so on a tie the child earlier in layout order is kept.
            if (absViewDistance < absDistance) {
                absDistance = absViewDistance
                closestChild = child
            }

        }
        return closestChild
    }
}
