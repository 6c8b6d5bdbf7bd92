/*
 * LinearLayoutManager that reports item exposure through ExposureHelper.reportLinearExposure, with
 * a BookCityRecordAdapter as the tracker. A report runs each time scrolling stops, during layout
 * until one report succeeds, and on resume. resetExposure and recordExposureAt defer theirs
 * through postOnLifecycle. recordTracker is shared by all of these paths, so clearing it in one
 * path makes the visible items reportable again in the next report.
 */
package com.daltedex.literaturemodule.record

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.daltedex.extensions.postOnLifecycle
import com.daltedex.literaturemodule.global.NtuModelBean

class NtuLinearlayoutManager constructor(context: Context?, val recyclerView: RecyclerView, private val preloadCount:Int = 0): LinearLayoutManager(context), ExposureController {

    /**
     * Stays true until a layout pass gets a true result from reportLinearExposure. Later layouts
     * then skip reporting and leave it to scroll and explicit calls.
     */
    private var recordPending = true

    private val recordTracker = BookCityRecordAdapter(preloadCount)

    init {
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Reporting only at idle means a fling reports once, when it stops, and not on
                // every frame.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    (recyclerView.layoutManager as LinearLayoutManager)
                        .apply {
                            ExposureHelper.reportLinearExposure(recyclerView, this, recordTracker)
                        }
                }
            }
        })
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        // An IndexOutOfBoundsException from the layout or the report is swallowed. That pass then
        // ends without a report and recordPending stays true for the next one.
        try {
            super.onLayoutChildren(recycler, state)
            if(!recordPending) {
                return
            }
            if(ExposureHelper.reportLinearExposure(recyclerView, this, recordTracker)) {
                recordPending = false
            }
        } catch (ignore: IndexOutOfBoundsException) {

        }
    }

    override fun onResume() {
        // The tracker is cleared first so that items still on screen after resuming are reported
        // again.
        recordTracker.clearHelpers()
        ExposureHelper.reportLinearExposure(recyclerView, this, recordTracker)
    }

    override fun resetExposure() {
        recyclerView.postOnLifecycle {
            recordTracker.clearHelpers()
            ExposureHelper.reportLinearExposure(recyclerView, this, recordTracker)
        }
    }

    override fun recordExposureAt(position: Int, books: List<NtuModelBean>?) {
        recyclerView.postOnLifecycle {
            // The tracker is reset with the given position and books before the report, so that
            // the report uses the new data.
            recordTracker.resetRecords(position, books)
            ExposureHelper.reportLinearExposure(recyclerView, this, recordTracker)
        }
    }
}
