/*
 * Offers each visible list position to a ShortsScrollListener through shouldScrollToPage and
 * remembers the positions it accepts, so they are not offered again until reset or refresh clears
 * them. Reports happen when scrolling goes idle, after each layout pass when autoShowOnLayout is
 * set, and through onPageShown. needsVisibilityCheck limits onPageShown to one successful report.
 * pendingShowState notes whether onPageShown arrived while a deferred refresh was waiting, so
 * reset can replay it. attachToRecyclerView must be called first; until then every report finds no
 * view and does nothing.
 */
package com.daltedex.literaturemodule.shorts.utils

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.daltedex.literaturemodule.shorts.listener.ShortsScrollListener

class ShortCityLinearLayoutManager(
    context: Context,
    orientation: Int = VERTICAL,
    private val showListener: ShortsScrollListener,
    private val autoShowOnLayout: Boolean = true
) :
    LinearLayoutManager(
        context, orientation, false
    ) {

    /**
     * Holds the positions the listener accepted; a position it refused is offered again on the
     * next report.
     */
    private var shownPositions: MutableList<Int> = ArrayList()

    /**
     * 默认需要在第一次自动曝光时检测一下
     */
    private var needsVisibilityCheck = true

    // 0：延迟检测中；1：延迟期间页面已显示
    private var pendingShowState: Int? = null

    fun attachToRecyclerView(view: RecyclerView) {
        recyclerView = view
        view.layoutManager = this
        view.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    reportVisibleItems()
                }
            }
        })
    }

    fun reset() {
        shownPositions.clear()
        showListener.onScrollStateIdle()
        needsVisibilityCheck = true
        // needsVisibilityCheck was just set back to true, so replaying a page show that arrived
        // during the deferred state reports the visible items at once.
        if (pendingShowState == 1) onPageShown()
        pendingShowState = null
    }

    /**
     * 副作用： 仅执行一次，在第一次有item显示出来时手动检测一次
     */
    fun onPageShown() {
        if (pendingShowState == 0) pendingShowState = 1
        if (!needsVisibilityCheck) return
        // A failed report (no RecyclerView, zero height, nothing visible) leaves the flag true, so
        // the next layout or page show tries again.
        if (reportVisibleItems()) needsVisibilityCheck = false
    }

    fun refresh() {
        if (autoShowOnLayout) {
            shownPositions.clear()
            showListener.onScrollStateIdle()
            reportVisibleItems()
        } else {
            // 延迟到 onPageShown 之后再检测可见项
            needsVisibilityCheck = false
            // With the flag false, onPageShown skips reporting and only moves this state from 0 to
            // 1 for reset to act on; shownPositions is kept here.
            pendingShowState = 0
        }
    }

    private var recyclerView: RecyclerView? = null

    private fun reportVisibleItems(): Boolean {
        val recyclerView = recyclerView ?: return false
        if (recyclerView.height <= 0) return false
        val start = findFirstVisibleItemPosition()
        val end = findLastVisibleItemPosition()
        // Both finders return a negative position when nothing is laid out, so that case counts as
        // a failed report.
        if (start < 0 || end < start) return false
        for (i in start..end) {
            if (!shownPositions.contains(i)) {
                // Only the last visible position gets a measured height: RecyclerView bottom minus
                // the top and top padding of the view at position i. Every other position passes
                // 10000.
                val h = if (i != end) 10000 else {
                    val view = findViewByPosition(i)
                    // For example, RecyclerView bottom 2000, view top 1400 and padding 0 give h =
                    // 600.
                    if (view != null) recyclerView.bottom - view.top - view.paddingTop
                    else 10000
                }
                if (showListener.shouldScrollToPage(i, h)) shownPositions.add(i)
            }
        }
        return true
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        super.onLayoutChildren(recycler, state)
        // Runs on every layout pass, but onPageShown only reports until its first successful
        // check.
        if (autoShowOnLayout) onPageShown()
    }

    fun copyStateFrom(other: ShortCityLinearLayoutManager) {
        // Assigns the same list instance, so both managers add to and clear one shared list;
        // recyclerView is not copied.
        shownPositions = other.shownPositions
        needsVisibilityCheck = other.needsVisibilityCheck
        pendingShowState = other.pendingShowState
    }
}
