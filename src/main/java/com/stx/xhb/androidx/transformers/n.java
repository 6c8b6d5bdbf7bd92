/*
 * Zoom transformer: off-screen pages are hidden, and pages near the centre scale down to no less
 * than 0.85 and fade to no less than 0.65 in step with their scale.
 */
package com.stx.xhb.androidx.transformers;

import android.view.View;

import androidx.core.view.ViewCompat;

public class n extends c_2 {
    private float a = 0.85F;
    private float b = 0.65F;

    @Override
    public void a(View view, float position) {
        ViewCompat.setAlpha(view, 0);
    }

    @Override
    public void b(View view, float position) {
        // At position -0.1 the scale is 0.9 and both margins are 5% of height and width; the page
        // is shifted by the width margin minus half the height margin.
        float scaleFactor = Math.max(a, 1 + position);
        float vertMargin = view.getHeight() * (1 - scaleFactor) / 2;
        float horzMargin = view.getWidth() * (1 - scaleFactor) / 2;
        view.setTranslationX(horzMargin - vertMargin / 2);
        // Scale 0.85 maps to alpha 0.65 and scale 1 to alpha 1; scale 0.9 gives about 0.77.
        view.setScaleX(scaleFactor);
        view.setScaleY(scaleFactor);
        // Fade the page relative to its size.
        view.setAlpha(b + (scaleFactor - a) / (1 - a) * (1 - b));
    }

    @Override
    public void c(View view, float position) {
        // Mirror of b for the right-hand page: the scale uses 1 - position and the translation
        // sign is flipped.
        float scaleFactor = Math.max(a, 1 - position);
        float vertMargin = view.getHeight() * (1 - scaleFactor) / 2;
        float horzMargin = view.getWidth() * (1 - scaleFactor) / 2;
        view.setTranslationX(-horzMargin + vertMargin / 2);
        view.setScaleX(scaleFactor);
        view.setScaleY(scaleFactor);
        // Fade the page relative to its size.
        view.setAlpha(b + (scaleFactor - a) / (1 - a) * (1 - b));
    }

}
