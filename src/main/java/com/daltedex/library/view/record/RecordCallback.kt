package com.daltedex.library.view.record

/** A list card whose book exposures a [RecordHelper] reports through [onItemVisibilityChanged]. */
interface RecordCallback {
    fun onItemVisibilityChanged(visible: Boolean, position: Int, category: String?)

    fun clearRecordState(category: String?)
}
