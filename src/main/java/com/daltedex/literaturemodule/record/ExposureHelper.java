/*
 * Works out which RecyclerView children are visible enough to count as exposed and hands each to
 * SimpleAdapter.onViewItemVisible. Each call gets a position with headers left out, a pixel offset
 * and a HEAD, MIDDLE or LAST location. Both entry points follow one flow: read the first and last
 * visible positions from the layout manager, skip header children at the top and footer children
 * at the bottom, then report the top child, the bottom child and each child between them. Errors
 * go to onExposureError, and onExposureFinished runs once the pass ends without an escaping
 * exception.
 */
package com.daltedex.literaturemodule.record;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/**
 * Helper to assist with exposure
 */
public class ExposureHelper
{
    /**
     * Calculate the visible child views and their appearance and report them to the adapter
     *
     * @return true if at least one visible child view was handled without error
     */
    public static <V> boolean reportLinearExposure(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.LayoutManager layoutManager, @NonNull ExposureAdapter<V> adapter)
    {
        View topView = null;
        View bottomView;
        int topPosition;
        int bottomPosition;
        // Set to true once the top, bottom or any middle child is handled without an exception,
        // even when the top or bottom child fell below its visibility threshold and was not
        // reported.
        boolean completed = false;

        try
        {
            // A list that has not been measured yet reports nothing and returns false before
            // onExposureFinished, so the caller can try again on a later pass.
            if (recyclerView.getHeight() <= 0)
            {
                return false;
            }

            // onViewItemVisible exists only on SimpleAdapter, so any other adapter returns false
            // with no callbacks.
            if (!(adapter instanceof SimpleAdapter))
            {
                return false;
            }

            // The cast runs inside the try: a manager that is not a LinearLayoutManager throws,
            // the error goes to onExposureError, and onExposureFinished is skipped.
            topPosition = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
            bottomPosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();

            int headerCount = adapter.getHeaderCount();

            int absoluteTopIndex = 0;
            // Child index of the last visible item, taken before headers are subtracted; first
            // visible 3 and last 8 give 5, so children 0 to 5 are treated as positions 3 to 8. An
            // empty list gives -1 for both, so index 0, and getChildAt returns null there.
            int absoluteBottomIndex = bottomPosition - topPosition;

            // position of the first visible item without the headers
            if (topPosition < headerCount)
            {
                // A top item that is itself a header maps to data position 0; with 2 headers,
                // first visible 1 becomes 0 and first visible 5 becomes 3.
                topPosition = 0;
            }
            else
            {
                topPosition -= headerCount;
            }

            // skip the header views at the top
            for (int i = 0; i < headerCount; ++i)
            {
                // Advances absoluteTopIndex past leading children that the adapter flags as
                // headers and stops at the first non-header, so at most headerCount children are
                // skipped.
                topView = recyclerView.getChildAt(absoluteTopIndex);

                if (adapter.isHeaderView(topView))
                {
                    ++absoluteTopIndex;
                }
                else
                {
                    break;
                }
            }

            // skip the footer views at the bottom
            for (int i = 0; i < adapter.getFooterCount(); ++i)
            {
                // Same for footers, moving up from the last visible child; getFooterCount is read
                // again on each loop test.
                bottomView = recyclerView.getChildAt(absoluteBottomIndex);

                if (adapter.isFooterView(bottomView))
                {
                    --absoluteBottomIndex;
                }
                else
                {
                    break;
                }
            }

            topView = recyclerView.getChildAt(absoluteTopIndex);
            bottomView = recyclerView.getChildAt(absoluteBottomIndex);

            // report exposure for top view
            try
            {
                if (topView != null)
                {
                    // Pixels of the top child above the list's top padding; zero or more means the
                    // child starts at or above that edge and may be partly hidden.
                    int topOffset = recyclerView.getPaddingTop() - topView.getTop();

                    if (topOffset >= 0)
                    {
                        // Reports only if at least a third stays visible: height 300 with
                        // topOffset 150 leaves 150 ≥ 100 and is reported, while topOffset 250
                        // leaves 50 and is not.
                        if (topView.getHeight() - topOffset >= topView.getHeight() / 3)
                        {
                            // The recorder comes from the view itself when it implements
                            // RecorderProvider, otherwise from its ViewHolder; a holder that does
                            // not implement it throws ClassCastException, which is caught below.
                            RecorderProvider provider = topView instanceof RecorderProvider
                                    ? (RecorderProvider) topView
                                    : (RecorderProvider) recyclerView.getChildViewHolder(topView);

                            ((SimpleAdapter) adapter).onViewItemVisible(provider,topPosition, topOffset, SimpleAdapter.VisibleLocation.HEAD);
                        }
                    }
                    else
                    {
                        // A child that starts below the padding edge is reported without a
                        // threshold check, with its offset measured from the list's top instead.
                        topOffset = recyclerView.getTop() - topView.getTop() - topView.getPaddingTop();

                        RecorderProvider provider = topView instanceof RecorderProvider
                                ? (RecorderProvider) topView
                                : (RecorderProvider) recyclerView.getChildViewHolder(topView);

                        ((SimpleAdapter) adapter).onViewItemVisible(provider,topPosition, topOffset, SimpleAdapter.VisibleLocation.HEAD);
                    }
                    completed = true;
                }
            }
            catch (Exception ex)
            {
                // Top and bottom each sit in their own try block, so a failure on one still lets
                // the other and the middle children be reported.
                adapter.onExposureError(ex);
            }

            // report exposure for bottom view
            try
            {
                if (bottomView != null)
                {
                    // Pixels from the bottom child's content top to the list bottom, less the
                    // adapter's bottom offset: list bottom 1000, child top 800, offset 50 and
                    // padding 0 give 150, which a 300-pixel child passes since 150 ≥ 100.
                    int bottomOffset = recyclerView.getBottom() - bottomView.getTop() - adapter.getBottomOffset() - bottomView.getPaddingTop();

                    if (bottomOffset >= bottomView.getHeight() / 3) // report exposure if at least a third of item height is visible
                    {
                        // The position is the data top position plus the child's distance from the
                        // top content child: data top 3 with indices 0 and 5 gives 8, or 7 if one
                        // footer moved the bottom index to 4.
                        RecorderProvider provider = bottomView instanceof RecorderProvider
                                ? (RecorderProvider) bottomView
                                : (RecorderProvider) recyclerView.getChildViewHolder(bottomView);

                        ((SimpleAdapter) adapter).onViewItemVisible(provider,topPosition + absoluteBottomIndex - absoluteTopIndex, bottomOffset, SimpleAdapter.VisibleLocation.LAST);
                    }

                    completed = true;
                }
            }
            catch (Exception ex)
            {
                adapter.onExposureError(ex);
            }

            // report exposure for center view
            for (int i = 0; i < absoluteBottomIndex - absoluteTopIndex - 1; ++i)
            {
                // Each middle child has its own try, so one failing child, such as a null child or
                // a missing recorder, does not stop the rest.
                try
                {
                    // Children strictly between top and bottom: indices 0 and 5 give four passes
                    // over children 1 to 4, data positions top+1 to top+4, each reported as MIDDLE
                    // without a visibility threshold.
                    View child = recyclerView.getChildAt(absoluteTopIndex + i + 1);

                    int bottomOffset = recyclerView.getBottom() - adapter.getBottomOffset() - child.getTop() - child.getPaddingTop();

                    RecorderProvider provider = child instanceof RecorderProvider
                            ? (RecorderProvider) child
                            : (RecorderProvider) recyclerView.getChildViewHolder(child);

                    ((SimpleAdapter) adapter).onViewItemVisible(provider, topPosition + i + 1, bottomOffset, SimpleAdapter.VisibleLocation.MIDDLE);
                    completed = true;
                }
                catch (Exception ex)
                {
                    adapter.onExposureError(ex);
                }
            }

            // Runs only when the pass got this far, not after the early returns or an exception
            // caught below.
            adapter.onExposureFinished();
        }
        catch (Exception ex)
        {
            adapter.onExposureError(ex);
        }

        return completed;
    }


    /**
     * Same pass as reportLinearExposure for a StaggeredGridLayoutManager; only the way the first
     * and last visible positions are read differs.
     */
    public static <V> boolean reportStaggeredExposure(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.LayoutManager layoutManager, @NonNull ExposureAdapter<V> adapter)
    {
        View topView = null;
        View bottomView;
        int topPosition;
        int bottomPosition;
        boolean completed = false;

        try
        {
            if (recyclerView.getHeight() <= 0)
            {
                return false;
            }

            if (!(adapter instanceof SimpleAdapter))
            {
                return false;
            }

            // findFirstVisibleItemPositions(null) returns a new array with one entry per span;
            // getFirstPosition reduces it to one position, so {4, 5} gives 4.
            topPosition = getFirstPosition(((StaggeredGridLayoutManager) layoutManager).findFirstVisibleItemPositions(null));
            // The last position takes the larger entry, so {9, 10} gives 10, and
            // absoluteBottomIndex below becomes 10 - 4 = 6.
            bottomPosition = getLastPosition(((StaggeredGridLayoutManager) layoutManager).findLastVisibleItemPositions(null));

            int headerCount = adapter.getHeaderCount();

            int absoluteTopIndex = 0;
            int absoluteBottomIndex = bottomPosition - topPosition;

            // position of the first visible item without the headers
            if (topPosition < headerCount)
            {
                topPosition = 0;
            }
            else
            {
                topPosition -= headerCount;
            }

            // skip the header views at the top
            for (int i = 0; i < headerCount; ++i)
            {
                topView = recyclerView.getChildAt(absoluteTopIndex);

                if (adapter.isHeaderView(topView))
                {
                    ++absoluteTopIndex;
                }
                else
                {
                    break;
                }
            }

            // skip the footer views at the bottom
            for (int i = 0; i < adapter.getFooterCount(); ++i)
            {
                bottomView = recyclerView.getChildAt(absoluteBottomIndex);

                if (adapter.isFooterView(bottomView))
                {
                    --absoluteBottomIndex;
                }
                else
                {
                    break;
                }
            }

            topView = recyclerView.getChildAt(absoluteTopIndex);
            bottomView = recyclerView.getChildAt(absoluteBottomIndex);

            // report exposure for top view
            try
            {
                if (topView != null)
                {
                    int topOffset = recyclerView.getPaddingTop() - topView.getTop();

                    if (topOffset >= 0)
                    {
                        if (topView.getHeight() - topOffset >= topView.getHeight() / 3)
                        {
                            RecorderProvider provider = topView instanceof RecorderProvider
                                    ? (RecorderProvider) topView
                                    : (RecorderProvider) recyclerView.getChildViewHolder(topView);

                            ((SimpleAdapter) adapter).onViewItemVisible(provider,topPosition, topOffset, SimpleAdapter.VisibleLocation.HEAD);
                        }
                    }
                    else
                    {
                        topOffset = recyclerView.getTop() - topView.getTop() - topView.getPaddingTop();

                        RecorderProvider provider = topView instanceof RecorderProvider
                                ? (RecorderProvider) topView
                                : (RecorderProvider) recyclerView.getChildViewHolder(topView);

                        ((SimpleAdapter) adapter).onViewItemVisible(provider,topPosition, topOffset, SimpleAdapter.VisibleLocation.HEAD);
                    }
                    completed = true;
                }
            }
            catch (Exception ex)
            {
                adapter.onExposureError(ex);
            }

            // report exposure for bottom view
            try
            {
                if (bottomView != null)
                {
                    int bottomOffset = recyclerView.getBottom() - bottomView.getTop() - adapter.getBottomOffset() - bottomView.getPaddingTop();

                    if (bottomOffset >= bottomView.getHeight() / 3) // report exposure if at least a third of item height is visible
                    {
                        RecorderProvider provider = bottomView instanceof RecorderProvider
                                ? (RecorderProvider) bottomView
                                : (RecorderProvider) recyclerView.getChildViewHolder(bottomView);

                        ((SimpleAdapter) adapter).onViewItemVisible(provider, topPosition + absoluteBottomIndex - absoluteTopIndex, bottomOffset, SimpleAdapter.VisibleLocation.LAST);
                    }

                    completed = true;
                }
            }
            catch (Exception ex)
            {
                adapter.onExposureError(ex);
            }

            // report exposure for center view
            for (int i = 0; i < absoluteBottomIndex - absoluteTopIndex - 1; ++i)
            {
                try
                {
                    View child = recyclerView.getChildAt(absoluteTopIndex + i + 1);

                    int bottomOffset = recyclerView.getBottom() - adapter.getBottomOffset() - child.getTop() - child.getPaddingTop();

                    RecorderProvider provider = child instanceof RecorderProvider
                            ? (RecorderProvider) child
                            : (RecorderProvider) recyclerView.getChildViewHolder(child);

                    ((SimpleAdapter) adapter).onViewItemVisible(provider, topPosition + i + 1, bottomOffset, SimpleAdapter.VisibleLocation.MIDDLE);
                    completed = true;
                }
                catch (Exception ex)
                {
                    adapter.onExposureError(ex);
                }
            }

            // As in the linear pass, this runs only if no exception escaped and neither early
            // return fired.
            adapter.onExposureFinished();
        }
        catch (Exception ex)
        {
            adapter.onExposureError(ex);
        }

        return completed;
    }


    /**
     * Reduces per-span last positions to the largest when there are exactly two spans; any other
     * length returns in[0], and an empty array throws.
     */
    static int getLastPosition(int[] in)
    {
        if (in.length == 2)
        {
            return Math.max(in[0], in[1]);
        }
        return in[0];
    }

    /**
     * Mirror of getLastPosition that takes the smaller of two entries; other lengths return in[0].
     */
    static int getFirstPosition(int[] in)
    {
        if (in.length == 2)
        {
            return Math.min(in[0], in[1]);
        }
        return in[0];
    }
}
