/*
 * Stack transformer: only pages right of centre change, translated against the slide so they keep
 * their horizontal place.
 */
package com.stx.xhb.androidx.transformers;

import android.view.View;

public class k extends c_2 {
    @Override
    public void a(View view, float position) {

    }

    @Override
    public void b(View view, float position) {

    }

    @Override
    public void c(View view, float position) {
        view.setTranslationX(-view.getWidth() * (position));
    }
}
