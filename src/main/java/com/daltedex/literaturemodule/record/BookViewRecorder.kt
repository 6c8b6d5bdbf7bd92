package com.daltedex.literaturemodule.record

import android.view.View
import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.ReadingRecorder
import com.daltedex.literaturemodule.data.db.entity.Book

/** A single book cell: its first exposure (after each reset) records a SHOW of [book]; a null book records nothing. */
class BookViewRecorder(view: View, private val book: Book?) : ViewRecordHelper(view) {
    init {
        setCallback(object : ExposureListener {
            override fun onExposed() {
                val shown = book ?: return
                ReadingRecorder.recordReadAction(NtuAction.SHOW, shown.bookId, shown.ntuModel)
            }
        })
    }
}
