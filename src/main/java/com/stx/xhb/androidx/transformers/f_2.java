/*
 * Depth transformer: off-screen pages are hidden and the left or centred page is reset to full
 * size. The right-hand page stays in place while it fades and shrinks.
 */
package com.stx.xhb.androidx.transformers;

import android.view.View;

import androidx.core.view.ViewCompat;

public class f_2 extends c_2 {

    private float a = 0.8F;

    @Override
    public void a(View view, float position) {
        ViewCompat.setAlpha(view, 0);
    }

    @Override
    public void b(View view, float position) {
        view.setAlpha(1);
        view.setTranslationX(0);
        view.setScaleX(1);
        view.setScaleY(1);
    }

    @Override
    public void c(View view, float position) {
        // The translation cancels the pager's slide so the page does not move; at position 0.5
        // alpha is 0.5 and scale is 0.8 + 0.2 × 0.5 = 0.9.
        view.setAlpha(1 - position);
        view.setTranslationX(-view.getWidth() * position);
        float scale = a + (1 - a) * (1 - position);
        view.setScaleX(scale);
        view.setScaleY(scale);
    }


}
