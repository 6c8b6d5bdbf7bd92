// Stand-in for SmartRefreshLayout 1.1 (com.scwang.smartrefresh.layout), which Maven Central does not
// serve (1.x was on JCenter only). Names ending in _2 or made of one letter are the shortened
// names the app's callers use; b.i, b.j, b.e_2, c.c_2 and d.a_2 are the app's own copies.
package com.scwang.smartrefresh.layout.footer;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.scwang.smartrefresh.layout.b.f_2;
import com.scwang.smartrefresh.layout.b.i;
import com.scwang.smartrefresh.layout.b.j;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.constant.b;

/**
 * The standard footer: a line of text ("Pull up to load more", "Release to load more",
 * "Loading...", the result, or "No more data") with a spinner while loading.
 * g is the kernel it was given, l its background colour.
 */
public class ClassicsFooter extends LinearLayout implements f_2 {

    protected i g;
    protected int l;

    private final TextView titleView;
    private final ProgressBar progressView;
    private int finishDuration = 500;
    private boolean noMoreData;

    public ClassicsFooter(Context context) {
        this(context, null);
    }

    public ClassicsFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        float density = context.getResources().getDisplayMetrics().density;
        setMinimumHeight((int) (60 * density));
        progressView = new ProgressBar(context);
        int size = (int) (20 * density);
        LayoutParams progressParams = new LayoutParams(size, size);
        progressParams.rightMargin = (int) (10 * density);
        progressView.setVisibility(GONE);
        addView(progressView, progressParams);
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        titleView.setTextColor(Color.parseColor("#666666"));
        titleView.setText("Pull up to load more");
        addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /** Shortened setPrimaryColor: the background colour, also asked of the layout behind the footer. */
    public ClassicsFooter c(int color) {
        l = color;
        setBackgroundColor(color);
        if (g != null) {
            g.a(this, l);
        }
        return this;
    }

    /** Shortened setFinishDuration: how long the result stays shown after loading ends (ms). */
    public ClassicsFooter b(int delay) {
        finishDuration = delay;
        return this;
    }

    @NonNull
    @Override
    public View getView() {
        return this;
    }

    @NonNull
    @Override
    public b getSpinnerStyle() {
        return b.a;
    }

    @Override
    public void setPrimaryColors(int... colors) {
        if (colors.length > 0) {
            c(colors[0]);
        }
        if (colors.length > 1) {
            titleView.setTextColor(colors[1]);
        }
    }

    @Override
    public void a(@NonNull i kernel, int height, int maxDragHeight) {
        g = kernel;
        if (l != 0) {
            kernel.a(this, l);
        }
    }

    @Override
    public void a(boolean isDragging, float percent, int offset, int height, int maxDragHeight) {
    }

    @Override
    public void a(@NonNull j refreshLayout, int height, int maxDragHeight) {
    }

    @Override
    public void b(@NonNull j refreshLayout, int height, int maxDragHeight) {
        if (!noMoreData) {
            progressView.setVisibility(VISIBLE);
        }
    }

    @Override
    public int a(@NonNull j refreshLayout, boolean success) {
        progressView.setVisibility(GONE);
        if (noMoreData) {
            return 0;
        }
        titleView.setText(success ? "Load finished" : "Load failed");
        return finishDuration;
    }

    @Override
    public void a(float percentX, int offsetX, int offsetMax) {
    }

    @Override
    public boolean a() {
        return false;
    }

    @Override
    public boolean a(boolean noMoreData) {
        if (this.noMoreData == noMoreData) {
            return true;
        }
        this.noMoreData = noMoreData;
        progressView.setVisibility(GONE);
        titleView.setText(noMoreData ? "No more data" : "Pull up to load more");
        return true;
    }

    @Override
    public void a(j refreshLayout, RefreshState oldState, RefreshState newState) {
        if (noMoreData) {
            return;
        }
        switch (newState) {
            case None:
            case PullUpToLoad:
                titleView.setText("Pull up to load more");
                break;
            case ReleaseToLoad:
                titleView.setText("Release to load more");
                break;
            case Loading:
                titleView.setText("Loading...");
                break;
            default:
                break;
        }
    }
}
