/*
 * Tracks exposure for a fixed set of line views, each covering a range of item indexes. At
 * construction, the top of each line that is VISIBLE is captured and mapped to its RecordInfo;
 * lines that are not visible then are never tracked. recordExposure picks lines by location, skips
 * lines already recorded or now GONE, and passes each remaining line's index range to the
 * callback. recordExposureList clears the recorded tops so the lines can be reported again.
 */
package com.daltedex.literaturemodule.record

import android.util.SparseArray
import android.view.View
import com.daltedex.literaturemodule.global.NtuModelBean

open class LineRecordHelper(private val arrayRecordInfo: List<RecordInfo>, private var callback: ExposureListener? = null) : ExposureRecorder {

    private val viewsByTop = SparseArray<RecordInfo>()
    private val topPositions = ArrayList<Int>()
    /**
     * Tops already reported; entries are removed only by recordExposureList.
     */
    private val recordedPositions = ArrayList<Int>()

    init {
        collectTops()
    }

    override fun recordExposureList(list: List<NtuModelBean>?) {
        recordedPositions.clear()
    }

    override fun recordExposure(position: Int, location: SimpleAdapter.VisibleLocation) {
        val type = location

        val target = when (type) {

            SimpleAdapter.VisibleLocation.HEAD -> {
                //顶部可见
                val tList = if (position < 0) {
                    topPositions
                } else {
                    topPositions.filter { top ->
                        //至少应该是1/3的露出
                        val height = viewsByTop[top].viewLine.height
                        val bottom = top + height
                        // Example: top 100, height 90, position 150 gives bottom 190 and 40 >= 30,
                        // so the line is kept; position 170 gives 20 and it is dropped.
                        bottom > position && bottom - position >= height/3 && viewsByTop[top].viewLine.visibility != View.GONE
                    }
                }
                tList.filterNot { recordedPositions.contains(it) }
            }

            SimpleAdapter.VisibleLocation.LAST -> {
                // LAST with position 0 or below selects no line.
                val tList = if (position > 0) {
                    topPositions.filter { top ->
                        val height = viewsByTop[top].viewLine.height
                        val bottom = top + height
                        // Keeps a line when at least a third of its height lies above position.
                        // Example: top 100, height 90, position 130 gives 30 >= 30, so it is
                        // kept.
                        top < position && position - top >= height/3 && viewsByTop[top].viewLine.visibility != View.GONE
                    }
                } else {
                    emptyList()
                }
                tList.filterNot { recordedPositions.contains(it) }
            }

            SimpleAdapter.VisibleLocation.MIDDLE -> {
                topPositions.filterNot { recordedPositions.contains(it) }
            }

        }

        target.forEach {
            val info = viewsByTop[it]
            val views = info.viewLine
            if (views.visibility == View.GONE)
                return@forEach

            val data = ArrayList<Int>()
            // Example: startIndex 4 and endIndex 7 send [4, 5, 6, 7]; an endIndex below startIndex
            // sends an empty list.
            for (index in info.startIndex..info.endIndex) {
                data.add(index)
            }
            callback?.onExposed(data)
            // The line is marked after its callback, so later calls skip it until the next reset.
            recordedPositions.add(it)
        }

    }

    fun setCallback(callback: ExposureListener?) {
        this.callback = callback
    }

    private fun collectTops() {
        arrayRecordInfo.forEach {
            val view = it.viewLine
            if (view.visibility != View.VISIBLE)
                return@forEach
            // Measured once, so later layout changes do not move these keys.
            val top = view.top + view.paddingTop
            topPositions.add(top)
            viewsByTop.put(top, it)
        }
    }

}
