/*
 * Supplies the reader screen's state to the unlock and ad callbacks. Chapter index, page count,
 * book id and chapter price are read from the activity's presenter, page data and entry object,
 * with a fallback value wherever one of these is absent. Views are fetched through a lazy
 * id-to-view cache, which setSlideClickable also uses.
 */
package com.daltedex.literaturemodule.commercial.core;

import android.view.View;

import com.daltedex.literaturemodule.R;
import com.daltedex.literaturemodule.book.read.BookReadEntrance;
import com.daltedex.literaturemodule.book.read.contract.IReaderPresenter;
import com.daltedex.literaturemodule.data.db.entity.Chapter;
import com.daltedex.literaturemodule.coin.delegate.BookCoinDelegate;
import com.dalmeria.readerlib.ReaderView;

import java.util.HashMap;
import java.util.List;

public abstract class AbsCallbackImplActivity extends BaseADReaderActivity implements reader.commercial.unlock.callback.ReaderUnlockCallback, ads.reader.core.callback.BookIdProvider {
    /**
     * Created on the first findCachedView call; maps each view id to the view that was found for
     * it.
     */
    private HashMap viewCache;

    @Override
    public int getCurrentPageIndex() {
        return getPendingUnlockCount();
    }

    @Override
    public boolean isPageReady() {
        return isResumed();
    }

    public final void requestNotificationPermission(int source) {
    }

    @Override
    public void setSlideClickable(boolean clickable) {
        ((ReaderView) findCachedView(R.id.view_reader)).setIsSlideClick(clickable);
    }

    @Override
    public int getChapterPrice() {
        IReaderPresenter readPresenter = presenter();
        List<Chapter> chapters = readPresenter != null ? readPresenter.getChapterList() : null;
        // The index must lie in [0, size); with 3 chapters, an index of 3 or -1 yields null and
        // the price falls back.
        Chapter chapter = chapters != null && getChapterIndex() >= 0 && getChapterIndex() < chapters.size() ? chapters.get(getChapterIndex()) : null;
        // A chapter's own unlock cost is used only when it is positive; a zero, negative or
        // missing cost returns the delegate's current chapter cost instead.
        return chapter != null && chapter.getUnlockCost() > 0 ? chapter.getUnlockCost() : BookCoinDelegate.INSTANCE.getCurrentChapterCost();
    }

    @Override
    public long getBookId() {
        BookReadEntrance bookReadEntrance = getBookReadEntrance();
        // Without an entrance object the book id is reported as 0.
        return bookReadEntrance != null ? bookReadEntrance.getBookId() : 0;
    }

    @Override
    public int getCurrentChapterIndex() {
        return getChapterIndex();
    }

    @Override
    public int getPageCount() {
        // A page count already stored for the current chapter wins; otherwise the size of the
        // reader factory's current page list is used, or 0 when that list is null.
        Integer num = (Integer) getChapterPageCounts().get(getChapterIndex());
        int size;
        if (num != null) {
            size = num;
        } else {
            List curPageList = getReadFactory().getCurPageList();
            size = curPageList != null ? curPageList.size() : 0;
        }
        return size;
    }

    @Override
    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(id);
        if (view != null) {
            return view;
        }
        view = findViewById(id);
        // A null result is stored too, but since get then returns null, the lookup runs again on
        // the next call.
        this.viewCache.put(id, view);
        return view;
    }

    /** The chapter the unlock block on screen is for. */
    @Override
    public int getChapterId() {
        return getChapterIndex();
    }

    /** Chapters one unlock covers. */
    @Override
    public int getUnlockCount() {
        return 1;
    }

    @Override
    public void reloadCurrentChapter() {
        refreshReadConfig();
    }
}
