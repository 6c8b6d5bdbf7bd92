/*
 * ViewPager that changes scroller behaviour for long jumps: a move of more than one page sets the
 * scroller's immediate flag for that call only.
 */
package com.daltedex.literaturemodule.view.viewpages;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

public class SuperViewPager extends ViewPager {

    private PagerScrollHelper scrollHelper;

    public SuperViewPager(Context context) {
        this(context, null);
    }

    public SuperViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        scrollHelper = new PagerScrollHelper(this, attrs);
    }

    @Override
    public void setCurrentItem(int item) {
        // The single-argument form always asks for a smooth scroll.
        setCurrentItem(item, true);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        int curentIndex = getCurrentItem();
        PagerScroller scroller = scrollHelper.getScroller();
        // From page 0 to 3 the distance is 3, so the flag is set around the call and cleared
        // after; to page 1 it is cleared first.
        if (Math.abs(curentIndex - item) > 1){
            scroller.setScrollImmediately(true);
            super.setCurrentItem(item, smoothScroll);
            scroller.setScrollImmediately(false);
        }else {
            scroller.setScrollImmediately(false);
            super.setCurrentItem(item, smoothScroll);
        }
    }
}
