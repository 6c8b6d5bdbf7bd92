package com.daltedex.literaturemodule.utils

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Reports the list items a user can see: every laid-out item between the first and the last visible
 * position, less header and footer views, that shows at least the callback's minimum height inside the
 * list (after its top and bottom offsets).
 */
object ExposureUtils {

    @JvmStatic
    fun <V> checkExposure(recyclerView: RecyclerView, layoutManager: LinearLayoutManager, callback: ExposureCallback<V>) {
        try {
            val first = layoutManager.findFirstVisibleItemPosition()
            val last = layoutManager.findLastVisibleItemPosition()
            if (first == RecyclerView.NO_POSITION || last == RecyclerView.NO_POSITION) {
                callback.onExposureFinished()
                return
            }
            val listRect = Rect()
            recyclerView.getGlobalVisibleRect(listRect)
            val top = listRect.top + recyclerView.paddingTop + callback.getTopOffset()
            val bottom = listRect.bottom - recyclerView.paddingBottom - callback.getBottomOffset()
            val minHeight = callback.getExposureHeight()
            val headerCount = callback.getHeaderCount()
            val itemRect = Rect()
            for (position in first..last) {
                val view = layoutManager.findViewByPosition(position) ?: continue
                if (callback.isHeader(view) || callback.isFooter(view)) continue
                if (!view.getGlobalVisibleRect(itemRect)) continue
                val shown = minOf(itemRect.bottom, bottom) - maxOf(itemRect.top, top)
                // Without a minimum, at least half of the item must show.
                val needed = if (minHeight > 0) minOf(minHeight, view.height) else view.height / 2
                if (shown <= 0 || shown < needed) continue
                val item = callback.getItem(position - headerCount)
                if (item != null) {
                    callback.onItemExposed(item)
                }
                callback.onViewExposed(view)
            }
            callback.onExposureFinished()
        } catch (e: Exception) {
            callback.onExposureError(e)
        }
    }

    /**
     * What a list tells the check. Screens implement either naming of the same hooks
     * (isHeader / isHeaderView, onItemExposed / onItemShow, getExposureHeight / getMinVisibleHeight, ...);
     * the first of each pair falls back to the second.
     */
    interface ExposureCallback<V> {
        /** The item at content index [i] (headers excluded), or null when there is none. */
        fun getItem(i: Int): V?

        fun getHeaderCount(): Int = 0
        fun getFooterCount(): Int = 0
        fun isHeader(view: View): Boolean = isHeaderView(view)
        fun isHeaderView(view: View): Boolean = false
        fun isFooter(view: View): Boolean = isFooterView(view)
        fun isFooterView(view: View): Boolean = false

        /** The height in px an item must show to count; 0 means half of the item. */
        fun getExposureHeight(): Int = getMinVisibleHeight()
        fun getMinVisibleHeight(): Int = 0
        fun getTopOffset(): Int = 0
        fun getBottomOffset(): Int = 0

        fun onItemExposed(item: V) = onItemShow(item)
        fun onItemShow(item: V) {}
        fun onViewExposed(viewItem: View) = onViewShow(viewItem)
        fun onViewShow(viewItem: View) {}
        fun onExposureFinished() = onFinish()
        fun onFinish() {}
        fun onExposureError(e: Exception) = onError(e)
        fun onError(e: Exception) {}
    }
}
