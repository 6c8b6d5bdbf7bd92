package com.daltedex.literaturemodule.book.store.v2.contract;

import com.daltedex.library.base.contract.MvpView;
import com.daltedex.literaturemodule.book.store.booklist.NewBookBestRecommendListResult;

/** The screen of the "best new books" list. */
public interface NewBookBestRecommendListView extends MvpView {
    void showBooks(NewBookBestRecommendListResult result);

    void showError(String message);

    void showErrorPage();
}
