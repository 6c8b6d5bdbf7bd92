/*
 * Reader controller contract that extends MvpLifecycle and readerlib's OnPageChangeListener, so it
 * gets page-change events as well as lifecycle hooks. It takes an entrance, shows ReadRange pages,
 * moves between chapters by id, records progress and lock state, and exposes the current Book and
 * chapter list. The nested Defaults class lets callers of addShelf omit the flag.
 */
package com.daltedex.literaturemodule.book.read.contract;

import com.daltedex.library.base.contract.MvpLifecycle;
import com.daltedex.literaturemodule.book.read.BookReadEntrance;
import com.daltedex.literaturemodule.book.read.readerpage.bean.ReadRange;
import com.daltedex.literaturemodule.data.db.entity.Book;
import com.daltedex.literaturemodule.data.db.entity.Chapter;
import com.dalmeria.readerlib.listener.OnPageChangeListener;

import java.util.List;

public interface ReadView extends MvpLifecycle, OnPageChangeListener {

    void setReadEntrance(BookReadEntrance entrance);

    void showPage(ReadRange range);

    void showPageWithFlag(ReadRange range, boolean reset);

    void addShelf(boolean before);

    void loadChapter(long chapterId);

    void fetchChapter(long chapterId);

    int getChapterIndex(long chapterId);

    int getChapterPageCount(long chapterId);

    /**
     * getChapterIndex and getChapterIdAt map between chapter ids and positions in opposite
     * directions; getChapterPageCount is also keyed by id.
     */
    long getChapterIdAt(int index);

    void hideMenu();

    void showMenu();

    void finishReading();

    void refreshPage();

    int getCurrentPageIndex();

    void updateReadProgress(long chapterId, long page, long offset, long chapterIndex);

    void setChapterLocked(long chapterId, boolean locked);

    void hideLoading();

    List<Chapter> getChapters();

    Book getBook();

    // Bridge for Kotlin default arguments: before defaults to false when bit 1 of the mask is set.
    final class Defaults {
        public static void addShelf(ReadView view, boolean before, int mask, Object handler) {
            // A non-null handler means a super call, which this bridge refuses by throwing.
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: addShelf");
            } else {
                // Example: mask 1 forces before to false whatever was passed; mask 0 keeps the
                // caller's value.
                if ((mask & 1) != 0) {
                    before = false;
                }

                view.addShelf(before);
            }
        }
    }
}
