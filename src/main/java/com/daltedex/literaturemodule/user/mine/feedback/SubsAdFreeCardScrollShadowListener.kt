/*
 * Scroll listener for FeedbackHelpSubsAdFreeCardActivity that shows view_shadow while content
 * remains below the visible area and removes it at the end.
 */
package com.daltedex.literaturemodule.user.mine.feedback

import android.view.View

import androidx.core.widget.NestedScrollView

import com.daltedex.literaturemodule.R

// Hides the bottom shadow once the content has been scrolled to its end.
internal class SubsAdFreeCardScrollShadowListener(private val scrollView: NestedScrollView, private val activity: FeedbackHelpSubsAdFreeCardActivity): NestedScrollView.OnScrollChangeListener {
    /**
     * Runs only on scroll changes, so before the first scroll the shadow keeps its layout state;
     * example: bottom 1800, height 1000, scrollY 800 gives diff 0 and hides it.
     */
    override fun onScrollChange(v: NestedScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        if (scrollView.childCount < 1) return
        val childAt = scrollView.getChildAt(scrollView.childCount - 1)
        val diff = childAt.bottom - (scrollView.height + scrollView.scrollY)
        if (diff == 0) {
            activity.findViewById<View>(R.id.view_shadow)?.visibility = View.GONE
        } else {
            activity.findViewById<View>(R.id.view_shadow)?.visibility = View.VISIBLE
        }
    }
}
