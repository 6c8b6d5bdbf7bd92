/*
 * View contract for a book city list. It receives search hints, BookCityEntity sections, pages of
 * Book subclasses and tag lists, and an int tab or tabSrc argument tells the receiver which source
 * the books came from.
 */
package com.daltedex.literaturemodule.book.store.v2.contract;

import com.daltedex.library.base.contract.MvpView;
import com.daltedex.literaturemodule.book.store.v2.data.BookCityEntity;
import com.daltedex.literaturemodule.book.store.v2.data.BookLabel;
import com.daltedex.literaturemodule.book.store.v2.data.BookTag;
import com.daltedex.literaturemodule.book.store.v2.data.Ranking;
import com.daltedex.literaturemodule.data.db.entity.Book;

import java.util.List;

public interface BookCityListView extends MvpView {

    void showBookListLoading();

    void showSearchHints(List<String> keywords, String bookId, String defaultSearch);

    /**
     * The searchable flag travels with the entities here, as it does in appendCityEntities.
     */
    void showCityEntities(List<BookCityEntity> entityList, boolean searchable);

    void appendBooks(List<? extends Book> bookList, int tab);

    /**
     * Besides the books, this call carries the total count and the BookLabel and Ranking the books
     * belong to.
     */
    void showLabelBooks(List<? extends Book> bookList, int total, BookLabel bookLabel, Ranking ranking);

    void showBooksPage(List<? extends Book> records, int total, int tabSrc);

    void replaceBooks(List<? extends Book> bookList, int tab);

    void appendCityEntities(List<BookCityEntity> entityList, boolean searchable);

    void showTags(List<BookTag> bookTagList, int tabSrc);

    void hideBooks();
}
