package com.daltedex.literaturemodule.book.shelf.contract;

import com.daltedex.library.base.contract.MvpLifecycle;
import com.daltedex.literaturemodule.data.db.entity.Book;

import java.util.List;

public interface ShelfPresenter extends MvpLifecycle {

    /**
     * Removes by id alone, while updateBooks takes whole Book objects.
     */
    void removeBook(long book_id);

    void updateBooks(List<? extends Book> books);
}
