package reader.commercial.unlock.callback;

import android.view.View;

import novel.reader.book.data.BookIdProvider;

/**
 * What the chapter-unlock views ask of the reader that hosts them: the book, the chapter's price,
 * the page position, and control of page sliding.
 */
public interface ReaderUnlockCallback extends BookIdProvider {
    int getCurrentPageIndex();

    boolean isPageReady();

    void setSlideClickable(boolean clickable);

    int getChapterPrice();

    int getCurrentChapterIndex();

    int getPageCount();

    View findCachedView(int position);

    /** Lays the chapter on screen out again (its text or lock changed). */
    void reloadCurrentChapter();
}
