/*
 * Reports one position at a time to the ExposureListener, each at most once until
 * recordExposureList clears the record. recordPosition sets currentPosition and then calls
 * recordExposure, which reports currentPosition. The position and location arguments are only
 * stored for the next replay.
 */
package com.daltedex.literaturemodule.record

import android.view.View
import com.daltedex.literaturemodule.global.NtuModelBean
import com.daltedex.literaturemodule.record.SimpleAdapter.VisibleLocation

class ViewRecordTracker(private val viewRecord: View, private val callback: ExposureListener): ExposureRecorder {

    private var lastPosition = 0

    private var currentPosition = 0

    private val recordedPositions = ArrayList<Int>()

    private var visibleLocation = VisibleLocation.HEAD

    override fun recordExposure(position: Int, location: VisibleLocation) {
        lastPosition = position
        visibleLocation = location
        // The reported value is currentPosition, not the position argument, so a direct call
        // repeats the last position set by recordPosition.
        if(recordedPositions.contains(currentPosition)) {
            return
        }

        recordedPositions.add(currentPosition)
        callback.onExposed(listOf(currentPosition))
    }

    override fun recordExposureList(list: List<NtuModelBean>?) {
        recordedPositions.clear()
    }

    /**
     * Already-recorded positions return before currentPosition changes, so the stored position
     * stays the last new one.
     */
    fun recordPosition(position: Int) {
        if(recordedPositions.contains(position)) {
            return
        }
        currentPosition = position
        recordExposure(lastPosition, visibleLocation)
    }
}
