package com.daltedex.literaturemodule.book.store.flow.adapter

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Gives every item a top and right offset; only items before [startPosition] also get a left offset.
 */
class FirstColumnSpacingItemDecoration constructor(
        private val startPosition: Int,
        private val leftOffset: Int,
        private val topOffset: Int,
        private val rightOffset: Int) : RecyclerView.ItemDecoration(){
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // getChildAdapterPosition returns NO_POSITION (-1) for a view being removed; -1 is below
        // any non-negative startPosition, so that view also gets the left offset.
        if (parent.getChildAdapterPosition(view) < startPosition) {
            outRect.left = leftOffset
        } else {
            outRect.left = 0
        }
        outRect.right = rightOffset
        outRect.top = topOffset
    }
}
