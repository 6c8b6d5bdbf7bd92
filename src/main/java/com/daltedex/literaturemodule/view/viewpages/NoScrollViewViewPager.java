/*
 * ViewPager whose swiping can be switched off; by default it ignores all touch, so pages change
 * only through setCurrentItem, which still goes through the parent's jump handling.
 */
package com.daltedex.literaturemodule.view.viewpages;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class NoScrollViewViewPager extends SuperViewPager {

    /**
     * True by default, so a fresh pager blocks swiping until setNoScroll(false) is called.
     */
    private boolean noScroll = true;

    public NoScrollViewViewPager(Context context) {
        super(context);
    }

    public NoScrollViewViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While noScroll is true the event is never intercepted, leaving touches to child views.
        return !noScroll && super.onInterceptTouchEvent(event);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return !noScroll && super.onTouchEvent(event);

    }


    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(item);
    }


    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(item, smoothScroll);
    }

    public void setNoScroll(boolean noScroll) {
        this.noScroll = noScroll;
    }
}
