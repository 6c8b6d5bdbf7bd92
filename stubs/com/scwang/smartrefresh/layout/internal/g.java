// Stand-in for SmartRefreshLayout 1.1 (com.scwang.smartrefresh.layout), which Maven Central does not
// serve (1.x was on JCenter only). Names ending in _2 or made of one letter are the shortened
// names the app's callers use; b.i, b.j, b.e_2, c.c_2 and d.a_2 are the app's own copies.
package com.scwang.smartrefresh.layout.internal;

import android.view.View;

import androidx.annotation.NonNull;

import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.constant.SpinnerStyle;

/** A refresh header in the callers' second set of shortened names; the members mean what they mean on b.h. */
public interface g {
    @NonNull
    View getView();

    @NonNull
    SpinnerStyle getSpinnerStyle();

    void setPrimaryColors(int... colors);

    void a(@NonNull i kernel, int height, int maxDragHeight);

    void a(boolean isDragging, float percent, int offset, int height, int maxDragHeight);

    void a(@NonNull j refreshLayout, int height, int maxDragHeight);

    void b(@NonNull j refreshLayout, int height, int maxDragHeight);

    int a(@NonNull j refreshLayout, boolean success);

    void a(float percentX, int offsetX, int offsetMax);

    boolean a();

    void a(@NonNull j refreshLayout, RefreshState oldState, RefreshState newState);
}
