package com.daltedex.literaturemodule.view.flowlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** A line-limited flow layout filled from a TagAdapter; a click on a tag goes to the OnTagClickListener. */
public class MaxLineTagFlowLayout extends MaxLineFlowLayout {

    public interface OnTagClickListener {
        boolean onTagClick(View view, int position, MaxLineFlowLayout parent);
    }

    private TagAdapter<?> adapter;
    private OnTagClickListener onTagClickListener;

    public MaxLineTagFlowLayout(Context context) {
        super(context);
    }

    public MaxLineTagFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TagAdapter<?> getAdapter() {
        return adapter;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void setAdapter(TagAdapter<?> adapter) {
        this.adapter = adapter;
        removeAllViews();
        TagAdapter a = adapter;
        if (a == null) return;
        for (int i = 0; i < a.getCount(); i++) {
            View v = a.getView(this, i, a.getItem(i));
            if (v == null) continue;
            final int position = i;
            v.setOnClickListener(view -> {
                if (onTagClickListener != null) onTagClickListener.onTagClick(view, position, this);
            });
            addView(v);
        }
    }

    public void setOnTagClickListener(OnTagClickListener listener) {
        onTagClickListener = listener;
    }
}
