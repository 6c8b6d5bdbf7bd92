/*
 * Lifecycle-aware callback that a reader page reports to when a book loads and when a ReadRange of
 * it is read.
 */
package com.daltedex.literaturemodule.welfare.contract;

import com.daltedex.library.base.contract.MvpLifecycle;
import com.daltedex.literaturemodule.book.read.readerpage.bean.ReadRange;
import com.daltedex.literaturemodule.data.db.entity.Book;

public interface ReadPageWelfareCallback extends MvpLifecycle {

    void onBookLoaded(Book book);

    void onBookReadPage(Book book, ReadRange chapterInfo);
}
