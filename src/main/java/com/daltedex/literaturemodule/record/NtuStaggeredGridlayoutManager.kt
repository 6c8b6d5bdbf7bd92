/*
 * StaggeredGridLayoutManager counterpart of the linear manager, using
 * ExposureHelper.reportStaggeredExposure and its own BookCityRecordAdapter tracker. Exposure is
 * reported when scrolling becomes idle, during layout until one report returns true, on resume
 * after clearing the tracker, and in postOnLifecycle blocks for resetExposure and
 * recordExposureAt. Every path reports through the same recordTracker, so what one path clears or
 * resets affects what the next report sends.
 */
package com.daltedex.literaturemodule.record

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.daltedex.extensions.postOnLifecycle
import com.daltedex.literaturemodule.global.NtuModelBean

/**
 * Always two spans in vertical orientation; no constructor argument changes this.
 */
class NtuStaggeredGridlayoutManager constructor(context: Context?,
                                                val recyclerView: RecyclerView,
                                                private val preloadCount:Int = 0)
    : StaggeredGridLayoutManager(2, VERTICAL), ExposureController {

    private val recordTracker = BookCityRecordAdapter(preloadCount)

    /**
     * Set to false once a layout pass has produced a successful report; layout passes after that
     * return right after super.
     */
    private var recordPending = true

    init {
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // The cast uses the RecyclerView's current layout manager, which is this instance
                // while it stays attached.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    (recyclerView.layoutManager as StaggeredGridLayoutManager)
                        .run {
                            ExposureHelper.reportStaggeredExposure(recyclerView, this, recordTracker)
                        }
                }
            }
        })
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        // IndexOutOfBoundsException is ignored here. The layout stops quietly and the next pass
        // tries to report again, because recordPending is unchanged.
        try {
            super.onLayoutChildren(recycler, state)
            if(!recordPending) {
                return
            }
            if(ExposureHelper.reportStaggeredExposure(recyclerView, this, recordTracker)) {
                recordPending = false
            }
        } catch (ignore: IndexOutOfBoundsException) {

        }
    }

    override fun onResume() {
        // Clearing before the report lets items that are still visible be reported again after a
        // resume.
        recordTracker.clearHelpers()
        ExposureHelper.reportStaggeredExposure(recyclerView, this, recordTracker)
    }

    override fun resetExposure() {
        recyclerView.postOnLifecycle {
            // Posted so that the clear and the report run together, later, through
            // postOnLifecycle, not during the caller's frame.
            recordTracker.clearHelpers()
            ExposureHelper.reportStaggeredExposure(recyclerView, this, recordTracker)
        }
    }

    override fun recordExposureAt(position: Int, books: List<NtuModelBean>?) {
        recyclerView.postOnLifecycle {
            // The new position and book list reach the tracker before the report reads it.
            recordTracker.resetRecords(position, books)
            ExposureHelper.reportStaggeredExposure(recyclerView, this, recordTracker)
        }
    }
}
