// Stand-in for SmartRefreshLayout 1.1 (com.scwang.smartrefresh.layout), which Maven Central does not
// serve (1.x was on JCenter only). Names ending in _2 or made of one letter are the shortened
// names the app's callers use; b.i, b.j, b.e_2, c.c_2 and d.a_2 are the app's own copies.
package com.scwang.smartrefresh.layout.internal;

import android.view.ViewGroup;

/** The refresh layout as the callers' second set of shortened names sees it: b(enabled) = setEnableNestedScroll. */
public interface j {
    j b(boolean enabled);

    ViewGroup getLayout();
}
