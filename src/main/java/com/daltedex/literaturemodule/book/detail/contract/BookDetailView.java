/*
 * Detail-screen view with one call to render a BookDetailResult and one to show a loading state.
 */
package com.daltedex.literaturemodule.book.detail.contract;

import com.daltedex.library.base.contract.MvpView;
import com.daltedex.literaturemodule.data.net.module.book.BookDetailResult;

public interface BookDetailView extends MvpView {

    void showBookDetail(BookDetailResult result);

    void showDetailLoading();

}
