package com.daltedex.literaturemodule.commercial.util

import com.daltedex.literaturemodule.data.db.entity.Book

/**
 * The reader's view of chapter locks: asks UnlockManager (free range, VIP, white list and
 * unlocked chapters) and reports 1 for an unlocked chapter, 2 for a locked one.
 */
class ReadUnlockManager private constructor() {

    fun isUnlocked(book: Book?, chapterIndex: Int): Boolean =
        !UnlockManager.getInstance().isChapterLocked(book, chapterIndex)

    fun getUnlockState(book: Book?, chapterIndex: Int): Int =
        if (isUnlocked(book, chapterIndex)) STATE_UNLOCKED else STATE_LOCKED

    /** Forgets cached lock answers, so the next check asks the unlock store again. */
    fun reset() {
        UnlockManager.getInstance().clearCache()
    }

    companion object {
        const val STATE_UNLOCKED = 1
        const val STATE_LOCKED = 2
        private val INSTANCE = ReadUnlockManager()

        @JvmStatic
        fun getInstance(): ReadUnlockManager = INSTANCE
    }
}
