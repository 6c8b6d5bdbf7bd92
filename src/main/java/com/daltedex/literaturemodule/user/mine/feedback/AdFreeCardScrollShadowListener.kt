/*
 * Scroll listener that FeedbackHelpAdFreeCardActivity attaches to its scroll_view; on each scroll
 * it compares the last child's bottom with the visible bottom edge and toggles the activity's
 * view_shadow.
 */
package com.daltedex.literaturemodule.user.mine.feedback

import android.view.View

import androidx.core.widget.NestedScrollView

import com.daltedex.literaturemodule.R

// Hides the bottom shadow once the content has been scrolled to its end.
internal class AdFreeCardScrollShadowListener(private val scrollView: NestedScrollView, private val activity: FeedbackHelpAdFreeCardActivity): NestedScrollView.OnScrollChangeListener {
    /**
     * Example: child bottom 2000, height 800, scrollY 1200 gives diff 0, so the shadow is removed;
     * at scrollY 1000 diff is 200 and it shows.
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
