/*
 * Turns the adapter positions reported by LineRecordHelper into SHOW read actions for the matching
 * books. The callback set in init routes every onExposed list into recordExposure.
 * recordExposureList swaps in a new book list after the parent class has handled it.
 */
package com.daltedex.literaturemodule.record

import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.ReadingRecorder
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.global.NtuModelBean

class ListExposureRecorder constructor(private var books: List<NtuModelBean>?, arrayRecordInfo: List<RecordInfo>)
    : LineRecordHelper(arrayRecordInfo) {

    override fun recordExposureList(list: List<NtuModelBean>?) {
        super.recordExposureList(list)
        this.books = list
    }

    init {
        // Without this callback, exposures found by the helper would not reach ReadingRecorder.
        setCallback(object : ExposureListener {
            override fun onExposed(list: List<Int>?) {
                recordExposure(list)
            }
        })
    }

    fun recordExposure(list: List<Int>?) {
        // The return inside this inline lambda leaves the whole method. A null book list, or one
        // index past its end, stops reporting for the rest of the list.
        list?.forEach { itemIndex ->
            if (itemIndex >= (books?:return).size) { return }
            (books!![itemIndex] as Book).run {
                ReadingRecorder.recordReadAction(NtuAction.SHOW, bookId, ntuModel)
            }
        }
    }
}
