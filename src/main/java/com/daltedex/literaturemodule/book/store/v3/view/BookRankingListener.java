/*
 * Callback through which a loaded list of books is handed over together with the BookLabel and
 * Ranking it belongs to.
 */
package com.daltedex.literaturemodule.book.store.v3.view;

import com.daltedex.literaturemodule.book.store.v2.data.BookLabel;
import com.daltedex.literaturemodule.book.store.v2.data.Ranking;
import com.daltedex.literaturemodule.data.db.entity.Book;

import java.util.List;

public interface BookRankingListener {
    void onBooksLoaded(List<? extends Book> books, BookLabel bookLabel, Ranking ranking);
}
