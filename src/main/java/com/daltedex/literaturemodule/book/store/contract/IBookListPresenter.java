/*
 * Presenter contract that requests the book list for an ids string.
 */
package com.daltedex.literaturemodule.book.store.contract;

import com.daltedex.library.base.contract.MvpLifecycle;

public interface IBookListPresenter extends MvpLifecycle {
    public abstract void requestBookList(String ids);
}
