package com.daltedex.literaturemodule.view.flowlayout;

import android.content.Context;
import android.util.AttributeSet;

/** A flow layout that lays out at most maxLine rows (no limit until set). */
public class MaxLineFlowLayout extends FlowLayout {

    private int maxLine = Integer.MAX_VALUE;

    public MaxLineFlowLayout(Context context) {
        super(context);
    }

    public MaxLineFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxLine(int maxLine) {
        this.maxLine = maxLine <= 0 ? Integer.MAX_VALUE : maxLine;
        requestLayout();
    }

    @Override
    protected int maxRows() {
        return maxLine;
    }
}
