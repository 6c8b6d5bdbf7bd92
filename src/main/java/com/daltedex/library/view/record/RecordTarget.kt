package com.daltedex.library.view.record

/** A list card whose book exposures a [RecordHelper] reports through [onRecordChanged]. */
interface RecordTarget {
    fun onRcyScrollIdle(categoryName: String?)

    fun onResume(categoryName: String?)

    fun clearRecords(categoryName: String?)

    /** [shown] tells whether the item at [position] is now on screen. */
    fun onRecordChanged(shown: Boolean, position: Int, categoryName: String?)
}
