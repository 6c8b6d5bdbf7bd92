package com.daltedex.literaturemodule.view.viewpages;

import android.util.AttributeSet;
import android.view.animation.Interpolator;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

/**
 * Puts a PagerScroller in place of the pager's own scroller (ViewPager keeps it in the private
 * field mScroller), so SuperViewPager can jump over several pages without animating them.
 */
public class PagerScrollHelper {
    private static final Interpolator INTERPOLATOR = t -> {
        // ViewPager's own quintic ease-out
        t -= 1.0f;
        return t * t * t * t * t + 1.0f;
    };

    private final PagerScroller scroller;

    public PagerScrollHelper(ViewPager pager, AttributeSet attrs) {
        scroller = new PagerScroller(pager.getContext(), INTERPOLATOR);
        try {
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            field.set(pager, scroller);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // the pager keeps its own scroller; page changes then always animate
        }
    }

    public PagerScroller getScroller() {
        return scroller;
    }
}
