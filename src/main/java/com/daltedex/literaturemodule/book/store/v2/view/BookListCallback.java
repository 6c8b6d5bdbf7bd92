/*
 * Plain callback, outside the MVP base types, that hands over a list of Book subclasses together
 * with a source type.
 */
package com.daltedex.literaturemodule.book.store.v2.view;

import com.daltedex.literaturemodule.data.db.entity.Book;

import java.util.List;

public interface BookListCallback {

    void showBookList(List<? extends Book> bookList, int srcType);
}
