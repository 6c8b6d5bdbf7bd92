/*
 * Scale transformer: only the vertical scale changes, shrinking with distance from centre to a
 * floor of 0.8, so position -0.1 gives 0.9 and -0.5 gives 0.8.
 */
package com.stx.xhb.androidx.transformers;

import android.view.View;

public class j extends c_2 {

    @Override
    public void a(View view, float position) {
        view.setScaleY(0.8F);
    }

    @Override
    public void b(View view, float position) {
        view.setScaleY(Math.max(0.8F, 1.0F - Math.abs(position)));
    }

    @Override
    public void c(View view, float position) {
        view.setScaleY(Math.max(0.8F, 1.0F - Math.abs(position)));
    }

}
