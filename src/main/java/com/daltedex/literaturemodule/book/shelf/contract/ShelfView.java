/*
 * View contract for the shelf that shows either the given book list or an empty state.
 */
package com.daltedex.literaturemodule.book.shelf.contract;

import com.daltedex.library.base.contract.MvpView;
import com.daltedex.literaturemodule.data.db.entity.Book;

import java.util.List;

public interface ShelfView extends MvpView {

    void showBooks(List<? extends Book> books);

    void showEmpty();
}
