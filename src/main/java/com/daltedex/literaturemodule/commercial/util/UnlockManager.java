/*
 * Tracks which text and audio chapters of a book are unlocked, answering lock queries and
 * recording unlocks through one shared UnlockRepository. Text lock checks run through a fixed
 * order of rules (free range, ad-free card, whitelist, unlock record) and keep repository answers
 * per book and chapter in a concurrent map until clearCache; the audio check applies the same
 * rules without that map. Unlocking a single text chapter also feeds the reading-time, activity
 * and gift counters.
 */
package com.daltedex.literaturemodule.commercial.util;

import com.daltedex.jlpurchase.billing.JLBillingDataHandler;
import com.daltedex.literaturemodule.book.read.util.ReadTimeTracker;
import com.daltedex.literaturemodule.commercial.model.UnLockModelV2;
import com.daltedex.literaturemodule.commercial.model.UnlockRange;
import com.daltedex.literaturemodule.data.db.entity.Book;
import com.daltedex.literaturemodule.unlock.UnlockRepository;
import com.daltedex.literaturemodule.welfare.delegate.ContinueReadGiftDelegate;
import com.daltedex.literaturemodule.welfare.delegate.ReadingActDelegate;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class UnlockManager {
    /**
     * Volatile, so the double-checked getInstance never hands a partly built instance to another
     * thread.
     */
    private static volatile UnlockManager instance = null;

    private final UnlockRepository unlockModel = new UnLockModelV2();
    private final ConcurrentHashMap<String, Boolean> chapterLockCache;

    public UnlockManager() {
        // The repository is initialised here, before any query can reach it.
        unlockModel.init();
        chapterLockCache = new ConcurrentHashMap<>();
    }

    public static UnlockManager getInstance() {
        if (instance == null) {
            synchronized (UnlockManager.class) {
                if (instance == null) {
                    // The second null check inside the lock stops two threads that both saw null
                    // from creating two managers.
                    instance = new UnlockManager();
                }
            }
        }
        return instance;
    }



    // 解锁一章
    public void unlockAudio(int bookId, int chapId) {
        unlockAudioChapter(bookId, chapId, 1);
    }

    // 解锁一章
    public void unlockChapter(int bookId, int chapId) {
        unlockChapterWithCount(bookId, chapId, 1);
        // After the repository records the chapter, the reading-time, reading-activity and
        // continue-read gift counters are each told about the unlock; the audio path does none of
        // this.
        ReadTimeTracker.INSTANCE.recordUnlock(bookId);
        ReadingActDelegate.INSTANCE.incrementUnlockedChaps();
        ContinueReadGiftDelegate.INSTANCE.addUnlockTimes((long) bookId);
    }

    // 解锁一组章节
    public void unlockAudioChapter(int bookId, int chapId, int count) {
        unlockModel.addUnlockAudioChapter(bookId, chapId, count);
    }

    /**
     * 同步已解锁有声章节
     *
     * @param bookId 书籍id
     * @param ranges 解锁章节的范围
     */
    public boolean syncUnlockAudioChapters(int bookId, List<UnlockRange> ranges) {
        // Null or empty input returns false without calling the repository.
        if (ranges == null || ranges.isEmpty()) {
            return false;
        }
        return unlockModel.syncUnlockAudioChapter(bookId, ranges);
    }

    public boolean isAudioChapterLocked(Book book, int chapId) {
        if (book == null) {
            return false;
        }

        int bookId = (int) book.getBookId();
        // Book ids are cast to int; a book whose id is 0 is treated as unlocked.
        if (bookId == 0) {
            return false;
        }

        // 章节在免费范围内
        if (chapId <= book.getUnlockFree()) {
            return false;
        }

        // vip用户
        if (JLBillingDataHandler.Companion.getInstance().hasNoAdCardsRemain()) {
            return false;
        }

        // 白名单章节
        if (unlockModel.isWhiteChapterUnlock(bookId, chapId)) {
            return false;
        }

        // 章节是否被解锁
        return !unlockModel.isAudioChapterUnlock(bookId, chapId);
    }


    // 解锁一组章节
    public void unlockChapterWithCount(int bookId, int chapId, int count) {
        unlockModel.addUnlockChapter(bookId, chapId, count);
    }

    /**
     * 同步已解锁章节
     *
     * @param bookId 书籍id
     * @param ranges 解锁章节的范围
     */
    public boolean syncUnlockChapters(int bookId, List<UnlockRange> ranges) {
        if (ranges == null || ranges.isEmpty()) {
            return false;
        }
        return unlockModel.syncUnlockChapter(bookId, ranges);
    }

    /**
     * 同步白名单已解锁章节
     *
     * @param bookId 书籍id
     * @param ranges 解锁章节的范围
     */
    public boolean syncUnlockWhiteChapters(int bookId, List<UnlockRange> ranges) {
        return unlockModel.syncUnlockWhiteChapter(bookId, ranges);
    }

    public boolean isChapterLocked(Book book, int chapId) {
        if (book == null) {
            return false;
        }

        int bookId = (int) book.getBookId();
        if (bookId == 0) {
            return false;
        }

        // 章节在免费范围内
        if (chapId <= book.getUnlockFree()) {
            return false;
        }

        // vip用户
        if (JLBillingDataHandler.Companion.getInstance().hasNoAdCardsRemain()) {
            return false;
        }

        // 查询缓存中是否存在
        final String key = String.format("%1$d_%2$d", bookId, chapId);
        if (chapterLockCache.containsKey(key)) {
            return Boolean.TRUE.equals(chapterLockCache.get(key));
        }

        // 解锁阅读的白名单章节判断
        if (unlockModel.isWhiteChapterUnlock(bookId, chapId)) {
            // Whitelisted chapters are cached as unlocked.
            chapterLockCache.put(key, false);
            return false;
        }

        // 章节是否被解锁
        final boolean locked = !unlockModel.isChapterUnlock(bookId, chapId);
        // The result stays cached; the unlock and sync methods leave the map as it is, so
        // clearCache is needed before a changed answer shows.
        chapterLockCache.put(key, locked);
        return locked;
    }

    /**
     * 白名单章节在解锁阅读方式下是否解锁了
     */
    public boolean isWhiteChapterUnlocked(int bookId, int chapId) {
        return unlockModel.isWhiteChapterUnlock(bookId, chapId);
    }

    /**
     * 章节是否在解锁阅读方式下解锁了
     */
    public boolean isChapterUnlocked(long bookId, int chapId) {
        return unlockModel.isChapterUnlock((int)bookId, chapId);
    }

    /**
     * 获取书籍最后一次解锁阅读的章节
     */
    public int getLastUnlockChapter(long bookId) {
        return unlockModel.findLastUnlockChapter((int) bookId);
    }

    /**
     * 当前书籍解锁过的已解锁有声章节范围
     */
    public List<UnlockRange> getUnlockAudioRanges(Book book) {
        final int bookId = (int) book.getBookId();
        final int unlockFree = book.getUnlockFree();
        return unlockModel.getUnlockAudioChapterRanges(bookId, unlockFree);
    }

    public void clearCache() {
        chapterLockCache.clear();
    }

    /**
     * 当前书籍是否解锁过
     */
    public boolean hasBookUnlock2(long bookId) {
        return unlockModel.hasBookUnlock((int) bookId);
    }

    /**
     * 当前书籍解锁过的已解锁章节范围，阅读解锁的
     */
    public List<UnlockRange> getUnlockChapterRanges2(Book book) {
        final int bookId = (int) book.getBookId();
        final int unlockFree = book.getUnlockFree();
        return unlockModel.getUnlockChapterRanges(bookId, unlockFree);
    }

    /**
     * 重置解锁数据
     */
    public void reset2() {
        unlockModel.reset();
    }


}
