/*
 * Declares a component exposing two non-null Views, an animator update listener built from an int,
 * and handling of motion events. It can also be wired to an i builder with two Views and given a
 * k.
 */
package com.scwang.smartrefresh.layout.b;

import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;

public interface e_2 {

    @NonNull
    View getView();

    @NonNull
    View a();

    ValueAnimator.AnimatorUpdateListener a(int value);

    void a(int offset, int limitedOffset, int range);

    boolean b();

    boolean c();

    void a(MotionEvent event);

    void a(i refreshLayoutBuilder, View layout, View header);

    void a(k command);

    void a(boolean enabled);
}
