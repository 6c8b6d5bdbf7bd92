/*
 * Contract for tracking unlocked chapters for each int book id as UnlockRange lists, with parallel
 * methods for audio chapters and a white-chapter check and sync. init and reset take no book id.
 */
package com.daltedex.literaturemodule.unlock;

import com.daltedex.literaturemodule.commercial.model.UnlockRange;

import java.util.List;

public interface UnlockRepository {

    int findLastUnlockChapter(int bookId);

    List<UnlockRange> getUnlockChapterRanges(int bookId, int offset);

    boolean isChapterUnlock(int bookId, int chapterId);

    /**
     * Unlocks are added as an offset and count, while sync methods take whole UnlockRange lists
     * and return a boolean.
     */
    void addUnlockChapter(int bookId, int offset, int count);

    boolean syncUnlockChapter(int bookId, List<UnlockRange> ranges);

    boolean hasBookUnlock(int bookId);

    void reset();

    void init();

    void addUnlockAudioChapter(int bookId, int offset, int count);

    boolean isAudioChapterUnlock(int bookId, int chapterId);

    List<UnlockRange> getUnlockAudioChapterRanges(int bookId, int offset);

    boolean syncUnlockAudioChapter(int bookId, List<UnlockRange> ranges);

    boolean isWhiteChapterUnlock(int bookId, int chapterId);

    boolean syncUnlockWhiteChapter(int bookId, List<UnlockRange> ranges);

}
