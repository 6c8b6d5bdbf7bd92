/*
 * After recording succeeds, posts an AUDIO upload event on the event bus and calls
 * BookShelfManager.onEditModeChanged with true.
 */
package com.daltedex.literaturemodule.audio

import com.daltedex.library.utils.rxbus.RxEventBus
import com.daltedex.literaturemodule.book.shelf.BookShelfManager

internal object RecordPlayRecordSuccess: Function1<Unit, Unit> {
    override fun invoke(p1: Unit) {
        RxEventBus.getInstance().post("upload_reading_record", "AUDIO")
        BookShelfManager.onEditModeChanged(true)
    }

}
