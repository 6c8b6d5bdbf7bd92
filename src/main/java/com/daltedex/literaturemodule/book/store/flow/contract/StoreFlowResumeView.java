/*
 * Contract StoreFlowPresenter implements for refresh, empty, failure and resume handling.
 */
package com.daltedex.literaturemodule.book.store.flow.contract;

import com.daltedex.library.base.contract.MvpLifecycle;

public interface StoreFlowResumeView extends MvpLifecycle {
    void setRefreshing(boolean refresh);

    void showEmpty();

    void onLoadFailed();

    void checkRefreshOnResume();
}
