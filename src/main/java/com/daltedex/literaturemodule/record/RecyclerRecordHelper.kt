/*
 * Reports newly visible adapter positions of a RecyclerView to an ExposureListener. Each call
 * reads the first and last visible positions from a GridLayoutManager or LinearLayoutManager. It
 * turns position into a row using the top offset and a measured item height, then drops items in
 * rows above it for HEAD and in rows below it for LAST. Positions already reported are skipped
 * until recordExposureList clears them, and the callback gets the remaining list whenever a
 * visible range was found.
 */
package com.daltedex.literaturemodule.record

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.daltedex.literaturemodule.global.NtuModelBean
import com.daltedex.literaturemodule.record.SimpleAdapter.VisibleLocation

class RecyclerRecordHelper(
        private val recyclerView: RecyclerView,
        private val callback: ExposureListener,
        private val offset: Int = 0) : ExposureRecorder {

    /**
     * Captured at construction; later moves of the view do not update it.
     */
    private var topOffset: Int = recyclerView.paddingTop + recyclerView.top
    private var itemHeight: Int = 0
    private val reportedPositions = ArrayList<Int>()

    init {
        // itemHeight stays 0 if there is no layout manager or no child yet. While it is 0, it is
        // measured again on the next call and HEAD or LAST rows are not filtered.
        measureItemHeight()
    }


    override fun recordExposureList(list: List<NtuModelBean>?) {
        reportedPositions.clear()
    }

    override fun recordExposure(position: Int, location: VisibleLocation) {
        //根据position的定位判断当前是否可见
        val layoutManager = recyclerView.layoutManager
        var startIndex = -1
        var endIndex = -1
        var orientation = -1
        var spanCount = 1
        if (itemHeight == 0) measureItemHeight()
        // Grid is tested first because GridLayoutManager extends LinearLayoutManager; any other
        // manager leaves both indexes at -1, so no callback is made.
        if (layoutManager is GridLayoutManager) {
            startIndex = layoutManager.findFirstVisibleItemPosition()
            endIndex = layoutManager.findLastVisibleItemPosition()
            orientation = layoutManager.orientation
            spanCount = layoutManager.spanCount
        } else if (layoutManager is LinearLayoutManager) {
            startIndex = layoutManager.findFirstVisibleItemPosition()
            endIndex = layoutManager.findLastVisibleItemPosition()
            orientation = layoutManager.orientation
        }

        val halfStartRow = when (location) {
            VisibleLocation.HEAD -> {
                // Example: topOffset 100, itemHeight 300 and position 750 give row 2, so a
                // vertical grid with spanCount 2 skips items 0 to 3 because index / 2 < 2.
                if (position > 0 && position > topOffset && itemHeight > 0) (position - topOffset) / itemHeight else -1
            }
            else -> -1

        }
        val halfEndRow = when (location) {
            VisibleLocation.LAST -> {
                if (position > 0 && position > topOffset && itemHeight > 0) (position - topOffset) / itemHeight else -1
            }
            else -> -1
        }
        val indexes = ArrayList<Int>()

        if (startIndex >= 0 && endIndex >= 0) {
            for (index in startIndex..endIndex) {
                if (index < 0) continue
                if (halfStartRow >= 0 && orientation == LinearLayoutManager.VERTICAL && index / spanCount < halfStartRow)continue
                // In horizontal orientation the row is taken as index % spanCount.
                if (halfStartRow >= 0 && orientation == LinearLayoutManager.HORIZONTAL && index % spanCount < halfStartRow)continue
                if (halfEndRow >= 0 && orientation == LinearLayoutManager.VERTICAL && index / spanCount > halfEndRow)continue
                if (halfEndRow >= 0 && orientation == LinearLayoutManager.HORIZONTAL && index % spanCount > halfEndRow)continue
                if (!reportedPositions.contains(index)) {
                    indexes.add(index)
                    reportedPositions.add(index)
                }
            }
            // Called even when every visible index was already reported, with an empty list.
            callback.onExposed(indexes)
        }
    }

    private fun measureItemHeight() {
        recyclerView.layoutManager ?: return
        val realOffset = offset
        val itemCount = recyclerView.layoutManager?.itemCount ?: 0
        // itemHeight ends as the height of the last child found at or after offset; indexes with
        // no child are skipped.
        for (index in realOffset until itemCount) {
            recyclerView.layoutManager?.getChildAt(index)?.let {
                itemHeight = it.height
            }
        }
    }

}
