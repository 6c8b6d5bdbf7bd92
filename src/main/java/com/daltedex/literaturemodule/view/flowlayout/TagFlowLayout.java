package com.daltedex.literaturemodule.view.flowlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

import java.util.ArrayList;
import java.util.List;

/**
 * A flow layout filled from a TagAdapter. A click on a tag goes to the OnTagClickListener; a
 * checked position (setPositionChecked / setDefaultChecked) marks that tag's view selected, and
 * checked too when the view is Checkable. One position is checked at a time.
 */
public class TagFlowLayout extends FlowLayout {

    public interface OnTagClickListener {
        boolean onTagClick(View view, int position, FlowLayout parent);
    }

    private TagAdapter<?> adapter;
    private OnTagClickListener onTagClickListener;
    private int checkedPosition = -1;
    private final List<Integer> childPositions = new ArrayList<>();

    public TagFlowLayout(Context context) {
        super(context);
    }

    public TagFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TagAdapter<?> getAdapter() {
        return adapter;
    }

    public void setAdapter(TagAdapter<?> adapter) {
        this.adapter = adapter;
        checkedPosition = -1;
        fill();
    }

    public void setOnTagClickListener(OnTagClickListener listener) {
        onTagClickListener = listener;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void fill() {
        removeAllViews();
        childPositions.clear();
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
            childPositions.add(position);
        }
        applyChecked();
    }

    public void setPositionChecked(int position) {
        setPositionChecked(position, true);
    }

    /** Checks the tag at position; notify is accepted for the callers' sake, no listener is told. */
    public void setPositionChecked(int position, boolean notify) {
        checkedPosition = position;
        applyChecked();
    }

    public void setDefaultChecked(int position) {
        setPositionChecked(position, false);
    }

    public void clearChecked() {
        checkedPosition = -1;
        applyChecked();
    }

    private void applyChecked() {
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            boolean on = i < childPositions.size() && childPositions.get(i) == checkedPosition;
            v.setSelected(on);
            if (v instanceof Checkable) ((Checkable) v).setChecked(on);
        }
    }
}
