// Stand-in for SmartRefreshLayout 1.1 (com.scwang.smartrefresh.layout), which Maven Central does not
// serve (1.x was on JCenter only). Names ending in _2 or made of one letter are the shortened
// names the app's callers use; b.i, b.j, b.e_2, c.c_2 and d.a_2 are the app's own copies.
package com.scwang.smartrefresh.layout.constant;

/** Shortened SpinnerStyle: a Translate, b Scale, c FixedBehind, d FixedFront, e MatchLayout. */
public enum b {
    a, b, c, d, e;

    public SpinnerStyle toSpinnerStyle() {
        return SpinnerStyle.values()[ordinal()];
    }
}
