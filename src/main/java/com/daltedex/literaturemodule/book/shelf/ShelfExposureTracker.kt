/*
 * Records a show event the first time each shelf book is seen in the grid. Each pass hands the
 * RecyclerView, its GridLayoutManager and a private listener to ExposureHelper.reportVisibleItems.
 * The listener resolves positions through the ShelfBookAdapter and records read or listen actions
 * through ReadingRecorder. Passes run from startExposure, from resetExposure and whenever
 * scrolling comes to rest, and all of them share the exposedBooks list and the scrolling and
 * reporting flags.
 */
package com.daltedex.literaturemodule.book.shelf

import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.ReadingRecorder
import com.daltedex.library.app.AppMaster
import com.daltedex.library.utils.ResUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.shelf.adapter.ShelfBookAdapter
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.utils.ExposureHelper

class ShelfExposureTracker(
    private val shelfRecycler: RecyclerView,
    val bookAdapter: ShelfBookAdapter
) {

    /**
     * Set by the caller; while it is false, nothing more is recorded once the first book has been,
     * since reporting then stays true.
     */
    var scrolling: Boolean = false

    val exposedBooks = mutableListOf<Book>()

    /**
     * False once the initial exposure report has run; set back to true by [resetExposure].
     */
    private var pending = true

    /**
     * Set by the first book that passes the checks in onItemExposed and never cleared, not even by
     * resetExposure.
     */
    private var reporting = false

    fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            // A layout manager of another type throws ClassCastException, which is a
            // RuntimeException, so it also ends in the catch and no pass runs.
            val gridLayoutManager = recyclerView.layoutManager as GridLayoutManager
            try {
                ExposureHelper.reportVisibleItems(recyclerView, gridLayoutManager, exposureListener)
            } catch (e: RuntimeException) {
                //RecyclerView error, ignored
            }
        }
    }

    fun startExposure(recycler: RecyclerView, layoutManager: GridLayoutManager) {
        // Only the first call after construction or after resetExposure runs a pass.
        if (!pending) {
            return
        }
        pending = false
        ExposureHelper.reportVisibleItems(
            recycler,
            layoutManager,
            exposureListener
        )
    }

    fun resetExposure(layoutManager: GridLayoutManager) {
        // Pending stays true after the immediate pass below, so the next startExposure runs one
        // more pass.
        pending = true
        exposedBooks.clear()
        ExposureHelper.reportVisibleItems(
            shelfRecycler,
            layoutManager,
            exposureListener
        )
    }

    private val exposureListener = object : ExposureHelper.ExposureCallback<Book> {
        override fun onItemExposed(item: Book) {
            // Each book is reported at most once; after the first report, further ones only while scrolling.
            if (exposedBooks.contains(item) || (!scrolling && reporting)) {
                return
            } else {
                reporting = true
            }
            val ntuModel = item.ntuModel
            ntuModel.cpkg = item.cpkg ?: ""
            // Only type 0 books are recorded, yet every book reaching this point joins
            // exposedBooks, so other types are skipped on later passes too.
            if (item.type == 0) {
                if (item.showAudioRecord) {
                    ReadingRecorder.recordListenAction(NtuAction.LISTEN_SHOW, item.bookId, item.ntuModel)
                } else {
                    ReadingRecorder.recordReadAction(NtuAction.SHOW, item.bookId, item.ntuModel)
                }
            }
            exposedBooks.add(item)
        }

        override fun getItem(position: Int): Book? {
            return bookAdapter.getItem(position)
        }

        override fun getBottomPadding(): Int {
            return ResUtils.getDimensionPixelSizeFromContext(AppMaster.getInstance().mainAppContext, R.dimen.px_100)
        }

        override fun getTailCount(): Int {
            return 0
        }

        override fun getHeaderCount(): Int {
            return 0
        }

        override fun onError(e: Exception) {

        }

        override fun onFinished() {

        }

        override fun onViewAttached(viewItem: View) {

        }

        override fun isAboveBoundary(view: View): Boolean {
            return false
        }

        override fun isBelowBoundary(view: View): Boolean {
            return false
        }
    }

}
