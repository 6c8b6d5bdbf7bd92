/*
 * Sets horizontal gaps between items in a RecyclerView row: the first item gets a left inset, and
 * every item gets a right inset, with the last item using its own right value.
 */
package com.daltedex.literaturemodule.book.store.flow.adapter

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class SpacingItemDecoration(
    private val leftFirst: Int,
    private val rightLast: Int,
    private val rightDefault: Int
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == 0) {
            outRect.left = leftFirst
            outRect.right = rightDefault
        } else {
            // With a single item, position 0 takes the first branch, so that item gets
            // rightDefault rather than rightLast.
            if (position == (parent.adapter?.itemCount ?: 0) - 1) {
                outRect.right = rightLast
            } else {
                outRect.right = rightDefault
            }
        }
    }
}
