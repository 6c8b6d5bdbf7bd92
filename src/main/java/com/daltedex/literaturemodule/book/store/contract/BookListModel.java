/*
 * Model contract that loads a BookListResult as an RxJava Observable for the book list named by an
 * ids string.
 */
package com.daltedex.literaturemodule.book.store.contract;

import com.daltedex.library.base.contract.MvpModel;
import com.daltedex.literaturemodule.book.store.booklist.BookListResult;

import io.reactivex.Observable;

public interface BookListModel extends MvpModel {
    public abstract Observable<BookListResult> loadBookList(String ids);
}
