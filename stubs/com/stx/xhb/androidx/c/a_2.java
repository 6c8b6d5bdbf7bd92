// Stand-in for XBanner androidx 1.2 (com.stx.xhb.androidx), which Maven Central does not serve
// (it is published on JitPack only). Names ending in _2 or made of one letter are the shortened
// names the app's callers use.
package com.stx.xhb.androidx.c;

/** Shortened BaseBannerInfo, one banner page's data: a() is its title (may be null). */
public interface a_2 {
    String a();
}
