/*
 * Routes item visibility events to one ExposureRecorder per adapter position, cached in a sparse
 * array. The first time a position is reported visible, the provider's recorder is stored, and
 * later events for that position reuse it. Header and footer counts are zero, and the bottom
 * offset is the column count. clearHelpers empties the cache, and resetRecords passes a new data
 * list to a cached recorder.
 */
package com.daltedex.literaturemodule.record

import android.util.SparseArray
import android.view.View
import com.daltedex.literaturemodule.book.store.v2.data.BookCityEntity
import com.daltedex.literaturemodule.global.NtuModelBean
import com.daltedex.literaturemodule.record.SimpleAdapter.VisibleLocation

/**
 * desc  : 书籍埋点Adapter
 */
class BookCityRecordAdapter(private val columnCount: Int) : SimpleAdapter<BookCityEntity>() {

    private val recorderHelpers = SparseArray<ExposureRecorder>()

    override fun onViewItemVisible(viewItem: RecorderProvider, position: Int, index: Int, location: VisibleLocation) {
        // The helper is taken only on the first event for a position, so a rebound view at that
        // position keeps feeding the first helper until clearHelpers is called.
        if (recorderHelpers[position] == null) {
            recorderHelpers.put(position, viewItem.getRecorderHelper())
        }
        recorderHelpers[position]?.recordExposure(index, location)
    }


    fun clearHelpers() {
        recorderHelpers.clear()
    }

    override fun getBottomOffset(): Int {
        return columnCount
    }

    override fun getFooterCount(): Int {
        return 0
    }

    override fun getHeaderCount(): Int {
        return 0
    }

    override fun isFooterView(view: View): Boolean {
        return false
    }

    override fun isHeaderView(view: View): Boolean {
        return false
    }

    override fun onExposureFinished() {
    }

    override fun onExposureError(e: Exception) {
    }


    fun resetRecords(position: Int, list: List<NtuModelBean>?) {
        // Does nothing while no helper is cached for this position.
        recorderHelpers[position]?.recordExposureList(list)
    }

}
