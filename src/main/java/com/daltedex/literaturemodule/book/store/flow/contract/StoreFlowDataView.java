/*
 * Display contract for the store feed: StoreFlowPresenter forwards books, feed modules and rank
 * lists here, but only while a view is attached.
 */
package com.daltedex.literaturemodule.book.store.flow.contract;

import com.daltedex.library.base.contract.MvpView;
import com.daltedex.literaturemodule.book.store.flow.model2.FlowModule;
import com.daltedex.literaturemodule.book.store.flow.model2.SearchSelectBean;
import com.daltedex.literaturemodule.data.db.entity.Book;

import java.util.ArrayList;
import java.util.List;

public interface StoreFlowDataView extends MvpView {
    void showBooks(ArrayList<Book> books);

    void showBanners(ArrayList<FlowModule> modules);

    void showRankList(List<SearchSelectBean> rankList);
}
