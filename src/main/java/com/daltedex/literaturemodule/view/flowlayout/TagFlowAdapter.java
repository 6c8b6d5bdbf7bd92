package com.daltedex.literaturemodule.view.flowlayout;

import java.util.List;

/** The adapter name the line-limited tag layout's callers use; the same contract as TagAdapter. */
public abstract class TagFlowAdapter<T> extends TagAdapter<T> {

    public TagFlowAdapter(List<T> data) {
        super(data);
    }
}
