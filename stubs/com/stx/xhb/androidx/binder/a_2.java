// Stand-in for XBanner androidx 1.2 (com.stx.xhb.androidx), which Maven Central does not serve
// (it is published on JitPack only). Names ending in _2 or made of one letter are the shortened
// names the app's callers use.
package com.stx.xhb.androidx.binder;

/** Shortened holder creator: a(itemType) makes a holder, b(position) is the item type at a position. */
public interface a_2<H> {
    H a(int itemType);

    int b(int position);
}
