/*
 * View contract for a book list screen, with separate outcomes for a loaded list, an empty result
 * and a network error.
 */
package com.daltedex.literaturemodule.book.store.contract;

import com.daltedex.library.base.contract.MvpView;
import com.daltedex.literaturemodule.book.store.booklist.BookListBean;

public interface BookListView extends MvpView {
    public abstract void showBookList(BookListBean bean);

    public abstract void showEmpty();

    public abstract void showNetworkError();
}
