/*
 * Declares a mostly fluent builder: most methods return i so calls chain, a(int) yields a
 * ValueAnimator and b() returns a non-null j.
 */
package com.scwang.smartrefresh.layout.b;

import android.animation.ValueAnimator;

import androidx.annotation.NonNull;

import com.scwang.smartrefresh.layout.constant.RefreshState;

public interface i {

    ValueAnimator a(int value);

    @NonNull
    j b();

    i a();

    i a(@NonNull RefreshState state);

    i b(int value);

    i a(@NonNull h component, int value);

    i a(@NonNull h component, boolean flag);

    i a(boolean enabled);

    i a(int value, boolean success);
}
