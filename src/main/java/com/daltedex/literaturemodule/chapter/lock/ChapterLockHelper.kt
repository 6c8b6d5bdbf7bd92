package com.daltedex.literaturemodule.chapter.lock

import com.daltedex.literaturemodule.commercial.util.ReadUnlockManager
import com.daltedex.literaturemodule.data.db.entity.Book

/** Whether the reader must show the unlock page for a chapter of a book (free range, VIP and unlocks are checked by the unlock manager). */
object ChapterLockHelper {
    @JvmStatic
    fun isLocked(book: Book, chapterId: Int): Boolean = !ReadUnlockManager.getInstance().isUnlocked(book, chapterId)
}
