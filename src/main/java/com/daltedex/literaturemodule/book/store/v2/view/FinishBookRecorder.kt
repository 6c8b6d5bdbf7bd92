/*
 * Records a SHOW reading action for a finish-book entry each time the wrapped view is exposed. The
 * bean starts as the constructor argument. Each list passed to recordExposureList then replaces it
 * with its first element, so later exposures report that element's book and model.
 */
package com.daltedex.literaturemodule.book.store.v2.view

import android.view.View
import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.ReadingRecorder
import com.daltedex.literaturemodule.book.store.v2.data.FinishBookBean
import com.daltedex.literaturemodule.global.NtuModelBean
import com.daltedex.literaturemodule.record.ExposureListener
import com.daltedex.literaturemodule.record.ViewRecordHelper

class FinishBookRecorder(viewRecord: View, private var bean: FinishBookBean?) : ViewRecordHelper(viewRecord) {

    init {
        setCallback(object : ExposureListener {
            override fun onExposed(position: MutableList<Int>?) {
                bean?.let { ReadingRecorder.recordReadAction(NtuAction.SHOW, it.bookId, it.ntuModel) }
            }
        })
    }

    override fun recordExposureList(list: List<NtuModelBean>?) {
        super.recordExposureList(list)
        list?.let {
            it[0]?.let {
                // A first element that is not a FinishBookBean sets the bean to null, and later
                // exposures then record nothing.
                bean = it as? FinishBookBean
            }
        }
    }
}
