/*
 * View contract for a paged secondary list. It covers loading and error states, appending a page
 * of StoreSecondaryEntity items with a hasMore flag, and replacing the whole list.
 */
package com.daltedex.literaturemodule.book.store.v2.contract;

import com.daltedex.library.base.contract.MvpView;
import com.daltedex.literaturemodule.book.store.v2.data.StoreSecondaryEntity;

import java.util.List;

public interface StoreSecondaryListView extends MvpView {

    void showSecondaryLoading();

    void appendSecondaryBooks(List<StoreSecondaryEntity> entityList, boolean hasMore);

    void replaceSecondaryBooks(List<StoreSecondaryEntity> books);

    void showSecondaryError();

}
