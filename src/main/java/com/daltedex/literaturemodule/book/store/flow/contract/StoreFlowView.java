/*
 * Model-side contract that receives the presenter's refresh, empty and failure calls.
 */
package com.daltedex.literaturemodule.book.store.flow.contract;

import com.daltedex.library.base.contract.MvpModel;

public interface StoreFlowView extends MvpModel {
    void setRefreshing(boolean refresh);

    void showEmpty();

    void onLoadFailed();
}
