/*
 * View contract that shows either an empty state or a StoreSecondaryEntity list along with its
 * type name and topic id.
 */
package com.daltedex.literaturemodule.book.store.v2.contract;

import com.daltedex.library.base.contract.MvpView;
import com.daltedex.literaturemodule.book.store.v2.data.StoreSecondaryEntity;

import java.util.List;

public interface StoreSecondaryView extends MvpView {

    void showSecondaryEmpty();

    void showSecondaryBooks(List<StoreSecondaryEntity> entityList, String typeName, int topicId);
}
