/*
 * Finds the content items of a RecyclerView that are at least half visible and reports each one
 * through a callback. Both overloads take the visible range, drop header and tail children the
 * callback places past the boundaries, and drop a first or last child clipped by more than half.
 * They then pass items by content index and views by child index. onFinished follows a full pass,
 * and any exception goes to onError instead.
 */
package com.daltedex.literaturemodule.utils;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Reports the visible content items of a list, skipping header and tail views
 * and items that are more than half hidden.
 */
public class ExposureHelper {
    public static <V> void reportVisibleItems(@NonNull RecyclerView recyclerView,
                                              @NonNull LinearLayoutManager layoutManager,
                                              @NonNull ExposureCallback<V> callback) {
        try {
            int start = layoutManager.findFirstVisibleItemPosition();
            int end = layoutManager.findLastVisibleItemPosition();
            int headerCount = callback.getHeaderCount();

            // Content index of the first visible position: start 5 with 2 headers gives 3, and a
            // start inside the headers gives 0.
            int contentStart = start < headerCount ? 0 : start - headerCount;
            // Counts visible children; each header, tail or clipped child skipped below takes one
            // off.
            int contentLength = end - start + 1;

            int firstPos = 0;
            int lastPos = firstPos + contentLength - 1;

            // Skips leading headers while the callback says they are past the top. contentStart
            // needs no change because it already begins after the headers.
            for (int i = 0; i < headerCount; i++) {
                if (!callback.isAboveBoundary(recyclerView.getChildAt(firstPos))) {
                    break;
                }
                firstPos++;
                contentLength--;
            }

            // Walks lastPos back over tail children below the boundary in the same way.
            for (int i = 0; i < callback.getTailCount(); i++) {
                if (!callback.isBelowBoundary(recyclerView.getChildAt(lastPos))) {
                    break;
                }
                lastPos--;
                contentLength--;
            }

            View firstView = recyclerView.getChildAt(firstPos);
            View lastView = recyclerView.getChildAt(lastPos);

            // Drops a first child that is more than half above the top padding: padding 0, top -60
            // and height 100 give 60 > 50, so reporting starts one item later.
            if (firstView != null &&
                    (recyclerView.getPaddingTop() - firstView.getTop() > firstView.getHeight() / 2)) {
                firstPos++;
                contentStart++;
                contentLength--;
            }
            // The visible bottom is the list height less the larger of its own and the callback's
            // bottom padding; a last child of height 100 reaching 60 past it is dropped.
            if (lastView != null &&
                    (lastView.getBottom() - (recyclerView.getBottom() - Math.max(recyclerView.getPaddingBottom(), callback.getBottomPadding())
                            - recyclerView.getTop()) > lastView.getHeight() / 2)) {
                contentLength--;
            }

            // Child firstPos + i pairs with content index contentStart + i; a null item skips only
            // onItemExposed, not onViewAttached.
            for (int i = 0; i < contentLength; i++) {
                V item = callback.getItem(contentStart + i);
                if (item != null) {
                    callback.onItemExposed(item);
                }
                callback.onViewAttached(recyclerView.getChildAt(firstPos + i));
            }
            callback.onFinished();
        } catch (Exception exception) {
            callback.onError(exception);
        }
    }

    /**
     * Runs the same steps as the linear overload and is picked at compile time for
     * GridLayoutManager arguments.
     */
    public static <V> void reportVisibleItems(@NonNull RecyclerView recyclerView,
                                              @NonNull GridLayoutManager layoutManager,
                                              @NonNull ExposureCallback<V> callback) {
        try {
            int start = layoutManager.findFirstVisibleItemPosition();
            int end = layoutManager.findLastVisibleItemPosition();
            int headerCount = callback.getHeaderCount();

            int contentStart = start < headerCount ? 0 : start - headerCount;
            int contentLength = end - start + 1;

            int firstPos = 0;
            int lastPos = firstPos + contentLength - 1;

            for (int i = 0; i < headerCount; i++) {
                if (!callback.isAboveBoundary(recyclerView.getChildAt(firstPos))) {
                    break;
                }
                firstPos++;
                contentLength--;
            }

            for (int i = 0; i < callback.getTailCount(); i++) {
                if (!callback.isBelowBoundary(recyclerView.getChildAt(lastPos))) {
                    break;
                }
                lastPos--;
                contentLength--;
            }

            View firstView = recyclerView.getChildAt(firstPos);
            View lastView = recyclerView.getChildAt(lastPos);

            if (firstView != null &&
                    (recyclerView.getPaddingTop() - firstView.getTop() > firstView.getHeight() / 2)) {
                firstPos++;
                contentStart++;
                contentLength--;
            }
            if (lastView != null &&
                    (lastView.getBottom() - (recyclerView.getBottom() - Math.max(recyclerView.getPaddingBottom(), callback.getBottomPadding())
                            - recyclerView.getTop()) > lastView.getHeight() / 2)) {
                contentLength--;
            }

            for (int i = 0; i < contentLength; i++) {
                V item = callback.getItem(contentStart + i);
                if (item != null) {
                    callback.onItemExposed(item);
                }
                callback.onViewAttached(recyclerView.getChildAt(firstPos + i));
            }
            callback.onFinished();
        } catch (Exception exception) {
            callback.onError(exception);
        }
    }

    /**
     * getItem takes a content index with headers already excluded, and getBottomPadding can widen
     * the list's own bottom inset.
     */
    public interface ExposureCallback<V> {
        int getHeaderCount();

        int getTailCount();

        boolean isAboveBoundary(@NonNull View view);

        boolean isBelowBoundary(@NonNull View view);

        int getBottomPadding();

        void onItemExposed(@NonNull V v);

        void onViewAttached(@NonNull View view);

        V getItem(int i);

        void onFinished();

        void onError(@NonNull Exception exception);
    }
}
