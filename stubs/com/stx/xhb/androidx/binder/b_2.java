// Stand-in for XBanner androidx 1.2 (com.stx.xhb.androidx), which Maven Central does not serve
// (it is published on JitPack only). Names ending in _2 or made of one letter are the shortened
// names the app's callers use.
package com.stx.xhb.androidx.binder;

import android.view.View;

/** Shortened holder of one banner page: a() its layout, a(view, data, position) binds it. */
public interface b_2<T> {
    int a();

    void a(View view, T data, int position);
}
