/*
 * Turns RecyclerView scroll callbacks into page events. Scroll deltas and state changes are
 * forwarded unchanged. On every state change it also asks the snap helper which view it would snap
 * to, and it calls onPageSelected only when that adapter position differs from the last one
 * reported.
 */
package com.daltedex.literaturemodule.book.store.v2.view.rankexp

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelper

class SnapPageScrollListener(
    private val snapHelper: SnapHelper,
    private val pageListener: PageChangeListener
) : RecyclerView.OnScrollListener() {

    /**
     * Starting at -1 makes the first state change always report a selection, even for position 0.
     */
    private var lastPosition = -1

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)
        val layoutManager = recyclerView.layoutManager
        val snapView = snapHelper.findSnapView(layoutManager)
        // When no snap view is found, for example on an empty list, the position falls back to 0.
        var snapPosition = 0

        if (snapView != null) {
            snapPosition = layoutManager!!.getPosition(snapView)
        }

        //页面滚动状态回调
        pageListener.onPageStateChanged(recyclerView, newState)

        //页面位置回调
        if (lastPosition != snapPosition) {
            lastPosition = snapPosition
            pageListener.onPageSelected(snapPosition)
        }
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        pageListener.onPageScrolled(recyclerView, dx, dy)
    }

    interface PageChangeListener {
        /**
         * @see RecyclerView.OnScrollListener.onScrollStateChanged
         */
        fun onPageStateChanged(
            recyclerView: RecyclerView,
            newState: Int
        )

        /**
         * @see RecyclerView.OnScrollListener.onScrolled
         */
        fun onPageScrolled(
            recyclerView: RecyclerView,
            dx: Int,
            dy: Int
        )

        /**
         * 页面选中回调
         */
        fun onPageSelected(position: Int)
    }
}
