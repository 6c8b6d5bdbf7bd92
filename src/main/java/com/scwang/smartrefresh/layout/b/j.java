/*
 * Fluent interface: each setter returns j for chaining, the float rate is annotated to lie between
 * 1 and 10, and getLayout returns a non-null ViewGroup.
 */
package com.scwang.smartrefresh.layout.b;

import android.view.ViewGroup;

import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;

public interface j {

    j a(@FloatRange(from = 1.0, to = 10.0) float rate);

    j a(boolean enabled);

    j b(boolean enabled);

    @NonNull
    ViewGroup getLayout();
}
