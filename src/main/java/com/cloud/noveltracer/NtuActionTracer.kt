package com.cloud.noveltracer

import com.cloud.noveltracer.search.NtuSearchModel

/** Short entry for the book lists and search: records reading-log actions through [ReadingRecorder]. */
object NtuActionTracer {
    /** Records a SHOW/CLICK (or other) action on a book with its NTU. */
    @JvmStatic
    fun track(action: NtuAction, bookId: Long, ntuModel: NtuModel) {
        ReadingRecorder.recordReadAction(action, bookId, ntuModel)
    }

    /** Same as [track], under the name some lists use. */
    @JvmStatic
    fun trace(action: NtuAction, bookId: Long, ntuModel: NtuModel) = track(action, bookId, ntuModel)

    /** Records a search event. */
    @JvmStatic
    fun report(model: NtuSearchModel?) = ReadingRecorder.recordSearch(model)
}
