package com.daltedex.library.view.record

/** A list card whose book exposures a [RecordHelper] reports through [onItemVisibilityChanged]. */
interface RecordView {
    fun onItemVisibilityChanged(visible: Boolean, position: Int, categoryName: String?)

    fun reportCategoryOnResume(categoryName: String?)

    fun reportCategoryOnIdle(categoryName: String?)

    fun clearRecords(categoryName: String?)
}
