/*
 * Extends the AppBarLayout scroll behavior so that a non-touch nested scroll stops once the bar
 * can move no further. Both nested-scroll callbacks let the base behavior move the bar first, then
 * run the edge check on the vertical delta.
 */
package com.daltedex.literaturemodule.book.shelf;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.appbar.AppBarLayout;

public class FixAppBarLayoutBehavior extends AppBarLayout.Behavior {
    public FixAppBarLayoutBehavior() {
    }

    public FixAppBarLayoutBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, int dx, int dy, int[] consumed, int type) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);
        // This runs after super so that the offset read in the check already includes this step's
        // movement.
        stopNestedScrollAtEdge(dy, child, target, type);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type);
        stopNestedScrollAtEdge(dyUnconsumed, child, target, type);
    }

    // Stops a non-touch (fling) nested scroll once the app bar has reached either end.
    private void stopNestedScrollAtEdge(int dy, AppBarLayout abl, View target, int type) {
        // Touch-driven scrolls are never stopped here.
        if (type == ViewCompat.TYPE_NON_TOUCH){
            int offsetY = getTopAndBottomOffset();
            // With a total scroll range of 200, an offset of 0 is fully expanded and -200 is fully
            // collapsed. A dy below 0 at offset 0, or above 0 at offset -200, ends the fling.
            if ((dy < 0 && offsetY == 0)
                    || (dy > 0 && offsetY == -abl.getTotalScrollRange())){
                ViewCompat.stopNestedScroll(target, ViewCompat.TYPE_NON_TOUCH);
            }
        }
    }
}
