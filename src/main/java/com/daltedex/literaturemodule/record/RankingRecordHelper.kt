/*
 * Reports SHOW actions for the books of the ranking on the ViewPager's current page, two books per
 * row. Page height and top are measured once at construction, and itemHeight is that height
 * divided by pageCount, which turns a screen position into a row. Each call stores position and
 * location for reportCurrent, gets the current page's list of reported rows, caps bookLimit at the
 * ranking's size and reports a slice of books. HEAD reports from the row under position onward,
 * MIDDLE from the start, and LAST from the start up to that row. recordExposureList clears the
 * records of every page.
 */
package com.daltedex.literaturemodule.record

import android.util.SparseArray
import androidx.viewpager.widget.ViewPager
import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.ReadingRecorder
import com.daltedex.literaturemodule.book.store.v2.data.Ranking
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.global.NtuModelBean
import com.daltedex.literaturemodule.record.SimpleAdapter.VisibleLocation

class RankingRecordHelper(
        private val viewPager: ViewPager,
        private val pageCount: Int,
        private val rankList: List<Ranking>,
        private var bookLimit: Int) : ExposureRecorder {

    /**
     * The starting limit, restored on each call because bookLimit is lowered for shorter rankings.
     */
    private val maxBookLimit = bookLimit

    private var pageHeight: Int = 0
    private var viewHeight: Int = 0
    private var itemHeight: Int = 0
    private var pageTop: Int = 0
    private val recordedByPage = SparseArray<MutableList<Int>>()

    //记录上一次需要上报的位置和区域
    private var lastPosition = 0
    private var lastLocation:VisibleLocation = VisibleLocation.HEAD

    init {
        measurePage()
    }

    private fun measurePage() {
        pageHeight = viewPager.height
        pageTop = viewPager.top
        viewHeight = pageHeight
        // Example: height 600 and pageCount 3 give itemHeight 200. A pageCount of 0 makes this
        // integer division throw.
        itemHeight =  viewHeight / pageCount
    }

    /**
     * 按上一次记录的位置和区域再上报一次
     */
    fun reportCurrent() {
        // Rows already recorded for the page are skipped, so repeating a report sends only rows
        // not yet marked.
        recordExposure(lastPosition,lastLocation)
    }

    override fun recordExposure(position: Int, location: VisibleLocation) {
        lastPosition = position
        lastLocation = location
        val currentItem = viewPager.currentItem
        // currentItem indexes rankList directly, so rankList needs an entry for every page index.
        val ranking = rankList[currentItem]
        var report = recordedByPage[currentItem]
        if (report == null) {
            report = ArrayList()
            recordedByPage.put(currentItem, report)
        }
        var top = -1
        // bookLimit is capped at this ranking's size for the current page.
        bookLimit = maxBookLimit
        if (ranking.books != null && bookLimit >= ranking.books!!.size) {
            bookLimit = ranking.books!!.size
        }

        when (location) {
            VisibleLocation.HEAD -> {
                //顶部上报数据
                top = if (position < 0) {
                    0
                } else if (position > pageTop) {
                    (position - pageTop) / itemHeight
                } else {
                    -1
                }
                // top may equal pageCount, one row past the last row of the page.
                if (top >= 0 && top <= pageCount && ranking.books != null) {
                    reportBooks(ranking.books!!.subList(0, bookLimit), report, top * 2, bookLimit - 1, top)
                }
            }
            VisibleLocation.MIDDLE -> {
                //中间从头开始上报
                if (ranking.books != null) {
                    reportBooks(ranking.books!!.subList(0, bookLimit), report, 0, bookLimit - 1, 0)
                }
            }
            VisibleLocation.LAST -> {
                //底部上报数据
                top = if (position > 0) {
                    if (position > pageTop) {
                        (position - pageTop) / itemHeight
                    } else {
                        -1
                    }
                } else {
                    -1
                }

                if (top >= 0 && top <= pageCount && ranking.books != null) {
                    // LAST reports rows 0 to top, that is index 0 up to index top * 2 + 1.
                    reportBooks(ranking.books!!.subList(0, bookLimit), report, 0, top * 2 + 1, top)
                }
            }
        }
    }

    private fun reportBooks(books: List<Book>, recorded: MutableList<Int>, start: Int, end: Int, page: Int) {
        // page is the row number passed as top; the call returns when that row's first index lies
        // past the list.
        if (page * 2 >= books.size) return
        // Example: LAST at row 1 walks indexes 0 to 3, which are rows 0 and 1.
        for (index in start..end) {
            // Two books per row, so indexes 2k and 2k+1 share position k.
            val position = index / 2
            // A row not yet marked can report its even-index book again on a later call, since
            // marking waits for the odd index or the last book.
            if (!recorded.contains(position)) {
                if (position > pageCount) continue
                // Indexes only grow, so the first index at or past bookLimit ends the loop.
                if (index >= bookLimit)return
                val book = books[index]
                ReadingRecorder.recordReadAction(NtuAction.SHOW, book.bookId, book.ntuModel)
                // A position is marked once its odd index, or the last book, has been reported.
                if (index % 2 != 0 || index == books.size - 1) {
                    recorded.add(position)
                }

            }
        }
    }

    override fun recordExposureList(list: List<NtuModelBean>?) {
        recordedByPage.clear()
    }
}
