/*
 * Declares a layout resource id and a way to bind a model to a view at a position.
 */
package com.stx.xhb.androidx.d;

import android.view.View;

import androidx.annotation.LayoutRes;

public interface b_2<T> {
    @LayoutRes
    int a();

    void a(View view, T model, int position);
}
