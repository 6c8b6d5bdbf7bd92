/*
 * Reports a SHOW action for its book through ReadingRecorder when the parent ViewRecordHelper
 * fires its callback, which happens once until the record is reset. recordExposureList resets that
 * state and replaces the book with the first element of the new list.
 */
package com.daltedex.literaturemodule.record

import android.view.View
import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.ReadingRecorder
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.global.NtuModelBean

class BookRecordHelper(viewRecord: View, private var book: Book?) : ViewRecordHelper(viewRecord) {

    init {
        setCallback(object : ExposureListener {
            override fun onExposed(list: List<Int>) {
                // Nothing is reported while book is null.
                book.let {
                    it?.let {
                        ReadingRecorder.recordReadAction(NtuAction.SHOW, it.bookId, it.ntuModel)
                    }
                }
            }
        })
    }

    override fun recordExposureList(list: List<NtuModelBean>?) {
        super.recordExposureList(list)
        list?.let {
            it[0]?.let {
                book = it as Book
            }
        }
    }

}
