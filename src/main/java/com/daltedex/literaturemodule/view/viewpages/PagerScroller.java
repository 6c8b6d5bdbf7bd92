package com.daltedex.literaturemodule.view.viewpages;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * The scroller a SuperViewPager runs its page changes with: while scrollImmediately is set, a
 * page change ends at once (duration 0) instead of animating.
 */
public class PagerScroller extends Scroller {
    private boolean scrollImmediately;

    public PagerScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public void setScrollImmediately(boolean scrollImmediately) {
        this.scrollImmediately = scrollImmediately;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, scrollImmediately ? 0 : duration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, scrollImmediately ? 0 : 250);
    }
}
