package com.daltedex.library.view.record

import android.graphics.Rect
import androidx.recyclerview.widget.RecyclerView

/**
 * Works out which items of a RecyclerView are on screen and tells the registered card, item by
 * item: an item counts as shown when its view is laid out and part of it is visible on screen.
 * Every adapter position is reported, shown or not, so a card can clear the items that left.
 */
class RecordHelper {

    private var target: RecordTarget? = null
    private var view: RecordView? = null
    private var callback: RecordCallback? = null

    fun register(target: RecordTarget) {
        this.target = target
    }

    fun attach(view: RecordView) {
        this.view = view
    }

    fun attach(callback: RecordCallback) {
        this.callback = callback
    }

    /** Reports every item of [recyclerView] to the registered card. */
    fun reportRecyclerScroll(recyclerView: RecyclerView?, categoryName: String?) {
        val rv = recyclerView ?: return
        val lm = rv.layoutManager ?: return
        val count = rv.adapter?.itemCount ?: return
        val rect = Rect()
        for (position in 0 until count) {
            val child = lm.findViewByPosition(position)
            val shown = child != null && child.isShown && child.getGlobalVisibleRect(rect)
            target?.onRecordChanged(shown, position, categoryName)
            view?.onItemVisibilityChanged(shown, position, categoryName)
            callback?.onItemVisibilityChanged(shown, position, categoryName)
        }
    }

    fun reportCategoryShow(recyclerView: RecyclerView?, categoryName: String?) = reportRecyclerScroll(recyclerView, categoryName)

    fun recordCategory(recyclerView: RecyclerView?, categoryName: String?) = reportRecyclerScroll(recyclerView, categoryName)
}
