package com.daltedex.literaturemodule.book.shelf.contract;

import com.daltedex.library.base.contract.MvpLifecycle;
import com.daltedex.literaturemodule.data.db.entity.Book;

import java.util.List;

public interface ShelfPresenter extends MvpLifecycle {

    /**
     * Loads the shelf books for editing, with the book of this id marked selected.
     */
    void fetchShelfBooks(long book_id);

    void updateBooks(List<? extends Book> books);
}
