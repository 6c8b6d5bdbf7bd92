/*
 * Callbacks for refresh, load-more, loading state and load errors.
 */
package com.daltedex.literaturemodule.book.store.flow.listener;

public interface FeedRefreshView {
    void onRefresh();

    void setLoading(boolean loading);

    void onLoadMore();

    void onLoadError();
}
