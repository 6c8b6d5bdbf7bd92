/*
 * Scroll listener for FeedbackHelpCoinsActivity that toggles the activity's view_shadow from how
 * far the last child extends below the visible area.
 */
package com.daltedex.literaturemodule.user.mine.feedback

import android.view.View

import androidx.core.widget.NestedScrollView

import com.daltedex.literaturemodule.R

// Hides the bottom shadow once the content has been scrolled to its end.
internal class CoinsScrollShadowListener(private val scrollView: NestedScrollView, private val activity: FeedbackHelpCoinsActivity): NestedScrollView.OnScrollChangeListener {
    override fun onScrollChange(v: NestedScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        if (scrollView.childCount < 1) return
        // Only the last child is measured, so a layout with one content child uses that child's
        // bottom.
        val childAt = scrollView.getChildAt(scrollView.childCount - 1)
        // Example: bottom 1500, height 900, scrollY 600 gives 0 and hides the shadow; any nonzero
        // result shows it.
        val diff = childAt.bottom - (scrollView.height + scrollView.scrollY)
        if (diff == 0) {
            activity.findViewById<View>(R.id.view_shadow)?.visibility = View.GONE
        } else {
            activity.findViewById<View>(R.id.view_shadow)?.visibility = View.VISIBLE
        }
    }
}
