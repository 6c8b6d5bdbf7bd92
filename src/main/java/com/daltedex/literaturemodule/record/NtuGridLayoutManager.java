/*
 * Single-span grid layout manager that runs the linear exposure report after each layout pass
 * while needsExposure is set, and clears the flag once a pass handles a visible item.
 */
package com.daltedex.literaturemodule.record;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public final class NtuGridLayoutManager extends GridLayoutManager
{
    // ----------------------------------
    //  Overrides -- GridLayoutManager
    // ----------------------------------

    @Override
    public void onLayoutChildren(final RecyclerView.Recycler recycler, final RecyclerView.State state)
    {
        super.onLayoutChildren(recycler, state);

        if (!needsExposure)
        {
            return;
        }

        // GridLayoutManager extends LinearLayoutManager, so the linear report's cast holds.
        final boolean completed = ExposureHelper.reportLinearExposure(recyclerView, this, adapter);

        if (completed)
        {
            needsExposure = false;
        }
    }

    // ----------------------------------
    //  Constructor
    // ----------------------------------

    protected NtuGridLayoutManager()
    {
        // Passes a null Context and a span count of 1.
        super(null, 1);
    }

    // ----------------------------------
    //  Fields
    // ----------------------------------

    private boolean needsExposure;
    private RecyclerView recyclerView;
    private BookCityRecordAdapter adapter;
}
