// Stand-in for SmartRefreshLayout 1.1 (com.scwang.smartrefresh.layout), which Maven Central does not
// serve (1.x was on JCenter only). Names ending in _2 or made of one letter are the shortened
// names the app's callers use; b.i, b.j, b.e_2, c.c_2 and d.a_2 are the app's own copies.
package com.scwang.smartrefresh.layout.constant;

/**
 * How a header or footer moves: Translate (slides in with the content), Scale and MatchLayout
 * (treated like Translate here), FixedBehind (stays put behind the content, revealed as the content
 * moves), FixedFront (stays put in front of the content, which does not move).
 */
public enum SpinnerStyle {
    Translate,
    Scale,
    FixedBehind,
    FixedFront,
    MatchLayout
}
