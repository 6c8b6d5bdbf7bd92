/*
 * Rotate transformer: pages turn about their bottom centre by 15 degrees per unit of position, so
 * position -0.5 gives -7.5 degrees, and off-screen pages are reset to no rotation.
 */
package com.stx.xhb.androidx.transformers;

import android.view.View;

public class i extends c_2 {

    private float a = 15.0F;

    @Override
    public void a(View view, float position) {
        view.setPivotX(view.getMeasuredWidth() * 0.5F);
        view.setPivotY(view.getMeasuredHeight());
        view.setRotation(0.0F);
    }

    @Override
    public void b(View view, float position) {
        float rotation = a * position;
        view.setPivotX(view.getMeasuredWidth() * 0.5F);
        view.setPivotY((float) view.getMeasuredHeight());
        view.setRotation(rotation);
    }

    @Override
    public void c(View view, float position) {
        // The right-hand range uses b's formula, which gives positive angles.
        b(view, position);
    }
}
