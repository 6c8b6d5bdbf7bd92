/*
 * Banner that stops a parent view from taking over swipes while it holds more than one item,
 * counting the items when the list is passed to a().
 */
package com.daltedex.literaturemodule.book.store.v2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.youth.banner.Banner;

import java.util.List;

public class XBanner extends Banner {

    private int itemCount;

    public XBanner(Context context) {
        super(context);
    }

    public XBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XBanner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public Banner a(List<?> list) {
        // A null list throws here, before the superclass sees it.
        itemCount = list.size();
        super.a(list);
        return this;
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int actionMasked = ev.getActionMasked();
        // With one item or none, touches pass through unchanged and the parent may intercept as
        // usual; otherwise ACTION_DOWN tells the parent not to intercept for the rest of the
        // gesture.
        if (itemCount > 1) {
            if (actionMasked == MotionEvent.ACTION_DOWN) {
                requestDisallowInterceptTouchEvent(true);
            } else if (actionMasked == MotionEvent.ACTION_CANCEL || actionMasked == MotionEvent.ACTION_UP
                    || actionMasked == MotionEvent.ACTION_OUTSIDE) {
                //允许父控件重新拦截触摸事件
                requestDisallowInterceptTouchEvent(false);
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
