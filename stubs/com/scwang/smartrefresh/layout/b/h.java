// Stand-in for SmartRefreshLayout 1.1 (com.scwang.smartrefresh.layout), which Maven Central does not
// serve (1.x was on JCenter only). Names ending in _2 or made of one letter are the shortened
// names the app's callers use; b.i, b.j, b.e_2, c.c_2 and d.a_2 are the app's own copies.
package com.scwang.smartrefresh.layout.b;

import android.view.View;

import androidx.annotation.NonNull;

import com.scwang.smartrefresh.layout.c.f_2;
import com.scwang.smartrefresh.layout.constant.b;

/**
 * Shortened RefreshInternal, the part shown above (header) or below (footer) the content:
 * a(kernel, height, maxDrag) when measured; a(dragging, percent, offset, height, maxDrag) while it
 * moves; a(layout, height, maxDrag) when released to refresh; b(layout, height, maxDrag) when the
 * refresh starts; a(layout, success) when it finishes, returning how long to keep showing the
 * result (ms); a(percentX, offsetX, offsetMax) / a() for sideways drags; state changes via f_2.
 */
public interface h extends f_2 {
    @NonNull
    View getView();

    @NonNull
    b getSpinnerStyle();

    void setPrimaryColors(int... colors);

    void a(@NonNull i kernel, int height, int maxDragHeight);

    void a(boolean isDragging, float percent, int offset, int height, int maxDragHeight);

    void a(@NonNull j refreshLayout, int height, int maxDragHeight);

    void b(@NonNull j refreshLayout, int height, int maxDragHeight);

    int a(@NonNull j refreshLayout, boolean success);

    void a(float percentX, int offsetX, int offsetMax);

    boolean a();
}
