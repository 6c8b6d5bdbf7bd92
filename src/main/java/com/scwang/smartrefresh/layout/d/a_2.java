/*
 * When the given layout is a CoordinatorLayout, calls b(false) on the builder's b() result and
 * attaches an offset listener to every AppBarLayout child. Each listener tells the component
 * whether its app bar is fully expanded and whether it is fully collapsed. Any Throwable is
 * printed and swallowed, so the caller never sees a failure.
 */
package com.scwang.smartrefresh.layout.d;

import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.scwang.smartrefresh.layout.internal.i;

public class a_2 {
    public static void a(View layout, final i refreshLayoutBuilder, final com.scwang.smartrefresh.layout.c.a_2 component) {
        try {
            if (layout instanceof CoordinatorLayout) {
                refreshLayoutBuilder.b().b(false);
                // Walks the children from last to first; every AppBarLayout found gets its own
                // listener.
                for (int childCount = ((ViewGroup) layout).getChildCount() - 1; childCount >= 0; childCount--) {
                    View childAt = ((ViewGroup) layout).getChildAt(childCount);
                    if (childAt instanceof AppBarLayout) {
                        ((AppBarLayout) childAt).addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                            @Override
                            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                                // Offset is 0 when fully expanded and minus the total scroll range
                                // when fully collapsed: with a range of 200, offset -200 calls
                                // a(false, true) and offset 0 calls a(true, false).
                                component.a(verticalOffset >= 0, appBarLayout.getTotalScrollRange() + verticalOffset <= 0);
                            }
                        });
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }
}
