/*
 * View contract for the reading record list. It shows a first page or appends more records,
 * reports the load-more state for each page, and falls back to an empty view.
 */
package com.daltedex.literaturemodule.user.mine.record.contract;

import java.util.ArrayList;

import com.daltedex.library.base.contract.MvpView;
import com.daltedex.literaturemodule.global.DataWrapper;

public interface RecordListView extends MvpView {
    void appendRecords(ArrayList<DataWrapper> result);

    void hideLoading();

    void setLoadMoreState(boolean result, int page);

    void showEmptyView();

    void showRecords(ArrayList<DataWrapper> result, int type);
}
