/*
 * Maps RecyclerView scroll states to the home floating view's scrolling flag, and on becoming idle
 * also calls ContinueReadingHelper.fold; the settling state is ignored.
 */
package com.daltedex.literaturemodule.book.store.v2

import androidx.recyclerview.widget.RecyclerView

import com.daltedex.literaturemodule.book.shelf.ContinueReadingHelper
import com.daltedex.literaturemodule.home.view.HomeFloatView

class ScrollStateListener : RecyclerView.OnScrollListener() {
    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        when (newState) {
            RecyclerView.SCROLL_STATE_DRAGGING -> {
                HomeFloatView.setScrolling(true)
            }
            RecyclerView.SCROLL_STATE_IDLE -> {
                // Fold runs before the scrolling flag is cleared.
                ContinueReadingHelper.fold()
                HomeFloatView.setScrolling(false)
            }
        }
    }
}
