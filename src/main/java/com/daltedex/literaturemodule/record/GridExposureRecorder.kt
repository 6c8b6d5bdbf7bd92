/*
 * Reports each grid item of the RecyclerView the first time it counts as visible, passing the new
 * adapter positions to the ExposureListener. recordExposure reads the visible range from a
 * GridLayoutManager and can drop rows using a pixel position, measured against the list's top
 * offset and a cached item height. It also skips positions already in recordedPositions.
 * recordCurrent and reset replay the last arguments. reset and recordExposureList empty the
 * recorded set so that positions can be reported again.
 */
package com.daltedex.literaturemodule.record

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.daltedex.literaturemodule.global.NtuModelBean
import com.daltedex.literaturemodule.record.SimpleAdapter.VisibleLocation

class GridExposureRecorder(private val recyclerView: RecyclerView,
                           private val callback: ExposureListener): ExposureRecorder {

    /**
     * lastPosition and visibleLocation keep the last arguments so that recordCurrent and reset can
     * replay them.
     */
    private var lastPosition = 0

    /**
     * Top of the content area in parent coordinates; subtracted from the pixel position before
     * dividing by itemHeight.
     */
    private var offsetTop: Int = 0

    /**
     * Stays 0 until a child has been laid out; while it is 0 no rows are trimmed.
     */
    private var itemHeight = 0

    private var visibleLocation = VisibleLocation.HEAD

    /**
     * Positions already reported since the last clear; contains is a linear scan.
     */
    private val recordedPositions = ArrayList<Int>()

    init {
        offsetTop = recyclerView.paddingTop + recyclerView.top
        computeItemHeight()
    }

    private fun computeItemHeight() {
        // With no layout manager or no items, itemHeight keeps its previous value.
        if(recyclerView.layoutManager == null || (recyclerView.layoutManager?.itemCount?:0) <= 0) return
        // The first attached child's height is taken as the height of every row.
        recyclerView.layoutManager?.getChildAt(0)?.run {
            itemHeight = this.height
        }
    }

    fun recordCurrent() {
        recordExposure(lastPosition, visibleLocation)
    }

    fun reset() {
        recordedPositions.clear()
        offsetTop = recyclerView.paddingTop + recyclerView.top
        computeItemHeight()
        recordExposure(lastPosition, visibleLocation)
    }

    override fun recordExposure(position: Int, location: VisibleLocation) {
        lastPosition = position
        visibleLocation = location

        // Retried here because the constructor may run before any child exists.
        if(itemHeight <= 0) computeItemHeight()

        val layoutManager = recyclerView.layoutManager

        (layoutManager as? GridLayoutManager)?.run {
            // 第一个可见位置
            var first = findFirstVisibleItemPosition()
            // 最后一个可见位置
            val last = findLastVisibleItemPosition()
            // topRow 遮盖的第一行索引，bottomRow 超出几行
            var topRow = -1
            var bottomRow = -1
            when(location) {
                VisibleLocation.LAST -> {
                    if(position > 0 && position > offsetTop && itemHeight > 0) {
                        // Rows whose index is above bottomRow are dropped: position 500, offsetTop
                        // 100 and itemHeight 200 give (500-100)/200 = 2, so in a vertical grid
                        // items in rows 3 and up are skipped.
                        bottomRow = (position - offsetTop)/itemHeight
                    }
                }

                VisibleLocation.HEAD -> {
                    if(position > 0 && position > offsetTop && itemHeight > 0) {
                        // Rows whose index is below topRow are dropped. The row is counted from
                        // adapter position 0 (first / spanCount), not from the first visible row.
                        topRow = (position - offsetTop)/itemHeight
                    }
                }
                else -> {}
            }

            val newVisibles = ArrayList<Int>()
            // Walks first..last inclusive. Indexes of -1 (nothing visible) fail the first >= 0
            // test.
            while (first <= last) {
                if(
                    first >= 0
                    && !(
                            topRow >= 0
                                    && orientation == GridLayoutManager.VERTICAL
                                    && first / spanCount < topRow
                            )
                    && !(
                            topRow >= 0
                                    && orientation == GridLayoutManager.HORIZONTAL
                                    && first % spanCount < topRow
                            )

                    && !(
                            bottomRow >= 0
                                    && orientation == GridLayoutManager.VERTICAL
                                    && first / spanCount > bottomRow
                            )
                    && !(
                            bottomRow >= 0
                                    && orientation == GridLayoutManager.HORIZONTAL
                                    && first % spanCount > bottomRow
                            )
                ) {
                    if(!recordedPositions.contains(first)) {
                        newVisibles.add(first)
                        recordedPositions.add(first)
                    }
                }

                if(first == last) {
                    break
                }
                first ++
            }

            // Called even when no new position was found, so listeners can receive an empty list.
            callback.onExposed(newVisibles)
        }
    }

    /**
     * The list is ignored; only the recorded set is cleared.
     */
    override fun recordExposureList(list: List<NtuModelBean>?) {
        recordedPositions.clear()
    }
}
