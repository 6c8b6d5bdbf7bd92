/*
 * Overlap transformer: pages beside the centre shrink vertically to no less than 0.8 and get a
 * lower translationZ than the centred page.
 */
package com.stx.xhb.androidx.transformers;

import android.view.View;

import androidx.core.view.ViewCompat;

public class h extends c_2 {
    private float a = 0.8f;
    private float b = 1f;

    @Override
    public void a(View view, float position) {
        view.setAlpha(1f);
        view.setScaleY(a);
    }

    @Override
    public void b(View view, float position) {
        // With b at 1 alpha stays 1; a smaller b fades the side pages, for example b 0.5 at
        // position -0.5 gives 0.75.
        view.setAlpha((1f - b) * position + 1f);
        ViewCompat.setTranslationZ(view, position);
        view.setScaleY(Math.max(a, 1 - Math.abs(position)));
    }

    @Override
    public void c(View view, float position) {
        view.setAlpha(1f - ((1f - b) * position));
        ViewCompat.setTranslationZ(view, -position);
        view.setScaleY(Math.max(a, 1 - Math.abs(position)));
    }

}
