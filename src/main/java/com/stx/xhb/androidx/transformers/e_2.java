/*
 * Fallback transformer from c_2.a: all three ranges leave the page as it is.
 */
package com.stx.xhb.androidx.transformers;

import android.view.View;

public class e_2 extends c_2 {

    @Override
    public void a(View view, float position) {

    }

    @Override
    public void b(View view, float position) {

    }

    @Override
    public void c(View view, float position) {

    }

}
