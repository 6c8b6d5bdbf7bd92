/*
 * Display contract for the reader page, pairing book and chapter rendering with callbacks for
 * reading state, appearance and errors. Its one method that returns a value, getPageFactory, hands
 * the readerlib PageFactory to callers.
 */
package com.daltedex.literaturemodule.book.read.contract;

import com.daltedex.library.base.contract.MvpView;
import com.daltedex.literaturemodule.book.read.readerpage.bean.RespFonts;
import com.daltedex.literaturemodule.data.db.entity.Book;
import com.daltedex.literaturemodule.data.db.entity.Chapter;
import com.dalmeria.readerlib.model.LinkableData;
import com.dalmeria.readerlib.page.PageFactory;

import java.util.List;

public interface ReadPageView extends MvpView {

    void showBook(Book book);

    void showChapters(List<Chapter> chapters);

    PageFactory getPageFactory();

    void updateProgress(long chapterId, int chapterIndex);

    void updateBookInfo(Book book);

    void updateBookCover(Book book);

    void showBookDescription(Book book);

    void setNightMode(boolean nightMode);

    void showErrorPage();

    void onMarkerChange(List<LinkableData> linkableDataList);

    void onOpenChapter();

    void onPageChange(int pos);

    /**
     * Titles are set by chapter index, while updateProgress takes both a chapter id and an index.
     */
    void setChapterTitle(int index, String title);

    void applyFonts(RespFonts respFonts);
}
