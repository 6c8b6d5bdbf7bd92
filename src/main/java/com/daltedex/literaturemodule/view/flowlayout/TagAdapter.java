package com.daltedex.literaturemodule.view.flowlayout;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives a tag flow layout its items and one view per item. Subclasses override one of the view
 * methods: getView for a plain flow layout (its default asks createItemView) or the
 * MaxLineFlowLayout form for the line-limited layout (its default falls back to the plain form).
 */
public abstract class TagAdapter<T> {

    private final List<T> data;

    public TagAdapter(List<T> data) {
        this.data = data == null ? new ArrayList<T>() : data;
    }

    public int getCount() {
        return data.size();
    }

    public T getItem(int position) {
        return data.get(position);
    }

    public View getView(FlowLayout parent, int position, T t) {
        return createItemView(parent, position, t);
    }

    public View getView(MaxLineFlowLayout parent, int position, T t) {
        return getView((FlowLayout) parent, position, t);
    }

    public View createItemView(FlowLayout parent, int position, T t) {
        return null;
    }
}
