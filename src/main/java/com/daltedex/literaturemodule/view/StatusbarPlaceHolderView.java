/*
 * A RelativeLayout whose height is forced to the device's status-bar height. It reserves that
 * strip at the top of a screen whatever height its layout params request. Width is measured
 * normally.
 */
package com.daltedex.literaturemodule.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.daltedex.library.utils.StatusBarUtil;

public class StatusbarPlaceHolderView extends RelativeLayout {

    private int statusBarHeight;

    public StatusbarPlaceHolderView(Context context) {
        super(context);
        init(context, null);
    }

    public StatusbarPlaceHolderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public StatusbarPlaceHolderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // The height is read once, at construction, and attrs are not used.
        statusBarHeight = StatusBarUtil.getStatusBarHeight(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Swaps the incoming height spec for an EXACTLY spec. For a 72px status bar, the view is
        // measured 72px tall even under wrap_content or match_parent.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(statusBarHeight, MeasureSpec.EXACTLY));
    }

}
