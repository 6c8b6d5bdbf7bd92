package com.daltedex.literaturemodule.purchase

import com.daltedex.jlpurchase.billing.JLBillingDataHandler
import com.daltedex.library.ezalter.EzUtil
import com.daltedex.literaturemodule.book.serial.VirtualSerialManager
import com.daltedex.literaturemodule.commercial.util.UnlockManager
import com.daltedex.literaturemodule.data.db.entity.Book

object PurchaseChecker {
    /**
     * 是否能够直接访问书籍
     * @param book 书籍信息
     * @param chapterIndex 章节索引
     */
    fun canAccessBook(book: Book, chapterIndex: Int): Boolean =
        UnlockManager.getInstance().isChapterLocked(book, chapterIndex)

    /**
     * 是否能够直接访问短剧
     * @param serialId 短剧ID
     * @param episodeId 集数ID
     */
    fun canAccessSerial(serialId: Long, episodeId: Int): Boolean =
        VirtualSerialManager.isCurrentChapter(serialId, episodeId)

    /**
     * 是否能够直接展示激励广告
     * @param adIndex 广告索引
     * @param chapterIndex 章节序号
     */
    fun canShowCommercial(adIndex: Int, chapterIndex: Int): Boolean {
        // The remote config switch is checked first, so when it is off nothing else is queried.
        if (!EzUtil.instance.isFreeMidChapterPop()) return false
        // adIndex must be at least 1 and chapterIndex at least 2. For example, chapterIndex 1
        // never shows an ad.
        if (adIndex <= 0 || chapterIndex <= 1) {
            return false
        }
        // Users with remaining no-ad cards are skipped before the unlock lookup.
        if (JLBillingDataHandler.instance.hasNoAdCardsRemain()) {
            return false
        }
        return UnlockManager.getInstance().isWhiteChapterUnlocked(adIndex, chapterIndex)
    }

    /** Callers written against a singleton accessor reach the object through this. */
    val instance: PurchaseChecker
        get() = this
}
