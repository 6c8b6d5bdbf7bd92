/*
 * Finds grid items that count as newly visible and records a SHOW read action for each matching
 * Book, instead of passing positions to a listener. Row trimming uses a pixel position with
 * offsetTop and an estimated itemHeight. Here that height is the RecyclerView's height divided by
 * the number of rows needed for all books. updateBooks swaps the list, recomputes the layout
 * values, clears the recorded set and replays the last call. Each position is reported at most
 * once until a clear.
 */
package com.daltedex.literaturemodule.record

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.ReadingRecorder
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.global.NtuModelBean
import com.daltedex.literaturemodule.record.SimpleAdapter.VisibleLocation

class RecyclerExposureRecorder(private val recyclerView: RecyclerView, private var books: List<NtuModelBean>?): ExposureRecorder {

    private var lastPosition = 0

    private var offsetTop : Int = 0

    /**
     * Set only in init and updateBooks; recordExposure does not recompute it, so a 0 value
     * disables row trimming until updateBooks.
     */
    private var itemHeight = 0

    private var visibleLocation = VisibleLocation.HEAD

    private val pageRecords = HashMap<Int, ArrayList<NtuModelBean>>()

    /**
     * Adapter positions already reported since the last clear; checked before each new report.
     */
    private val recordedPositions = ArrayList<Int>()

    init {
        offsetTop = recyclerView.paddingTop + recyclerView.top
        computeItemHeight()
    }

    override fun recordExposure(position: Int, location: VisibleLocation) {
        lastPosition = position
        visibleLocation = location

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
                    // Rows with index greater than (position - offsetTop) / itemHeight are
                    // skipped. For example 700 - 100 over 300 gives 2.
                    if(position > 0 && position > offsetTop && itemHeight > 0) {
                        bottomRow = (position - offsetTop)/itemHeight
                    }
                }

                VisibleLocation.HEAD -> {
                    // Rows with index below the computed topRow are skipped, counting rows from
                    // adapter position 0.
                    if(position > 0 && position > offsetTop && itemHeight > 0) {
                        topRow = (position - offsetTop)/itemHeight
                    }
                }
                else -> {}
            }

            val newVisibles = ArrayList<Int>()
            // Inclusive walk from first to last; negative indexes from an empty layout are
            // filtered by first >= 0.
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

            newVisibles.forEach {
                // Positions outside the current book list, entries that are not Book and bookIds
                // of 0 or less are left out. They still stay in recordedPositions.
                if(it >=0 && it < (books?.size?:0)) {
                    books!![it].run {
                        if(this is Book) {
                            if(bookId > 0) {
                                ReadingRecorder.recordReadAction(NtuAction.SHOW, bookId, ntuModel)
                            }
                        }
                    }
                }
            }
        }
    }

    fun updateBooks(newBooks: List<NtuModelBean>?) {
        // books is assigned before computeItemHeight because the height estimate depends on the
        // list size.
        this.books = newBooks
        this.pageRecords.clear()
        offsetTop = recyclerView.paddingTop + recyclerView.top
        computeItemHeight()
        // Cleared before the replay so that every visible item of the new list is reported.
        recordedPositions.clear()
        recordExposure(lastPosition, visibleLocation)
    }

    /**
     * Only clears the recorded positions; the list argument is not used.
     */
    override fun recordExposureList(list: List<NtuModelBean>?) { recordedPositions.clear() }

    private fun computeItemHeight() {
        // An empty or null list leaves the previous itemHeight in place.
        if(books == null || books!!.isEmpty()) {
            return
        }
        val parentHeight = recyclerView.bottom - recyclerView.top
        val parentTop = recyclerView.top

        if((books?.size?:0) <= 0) { return }

        (recyclerView.layoutManager as GridLayoutManager).run {
            // 7 books with spanCount 3 give row = 1, so rows = 7/3 + 1 = 3. A 900-pixel-tall
            // RecyclerView then gives itemHeight 300.
            val row = (books?.size?:0) % spanCount
            itemHeight = parentHeight / ( (books?.size ?: 0)/spanCount + if(row != 0) 1 else 0 )
        }
    }
}
