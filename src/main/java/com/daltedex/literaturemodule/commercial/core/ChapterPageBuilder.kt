/*
 * Builds the PageData lists the reader lays out for special chapters, and decides whether a
 * chapter's first page gets an unlock view. Cover and virtual-serial chapters each become one
 * full-screen page holding a single tagged item. AdViewHelper later matches those tags to pick a
 * bitmap or an ad contract. addAdIfNeeded locks or unlocks the ReaderView by the chapter's paid
 * status and, for a paid chapter not yet bought, appends the unlock view.
 */
package com.daltedex.literaturemodule.commercial.core

import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.purchase.PurchaseChecker
import com.daltedex.literaturemodule.utils.ScreenUtils
import com.dalmeria.readerlib.ReaderView
import com.dalmeria.readerlib.model.ChapterData
import com.dalmeria.readerlib.model.ContentData
import com.dalmeria.readerlib.model.DataPosition
import com.dalmeria.readerlib.model.ImageData
import com.dalmeria.readerlib.model.PageData
import com.dalmeria.readerlib.model.ViewData

object ChapterPageBuilder {
    fun buildCoverPages(activity: BaseADReaderActivity, chapterData: ChapterData): MutableList<PageData> {
        val pageProperty = activity.readFactory.pageProperty
        val pageData = PageData()
        pageData.position = 0
        pageData.fullScreen = true
        pageData.chapterId = chapterData.chapterId

        val imageData = ImageData(DataPosition(0f, 0f),
                ScreenUtils.getScreenWidth(),
                pageProperty.screenHeight)
        // The "cover" tag is what AdViewHelper.getCachedBitmap matches to serve the activity's
        // cached bitmap.
        imageData.tag = "cover"
        imageData.needRecycled = false
        pageData.lines = mutableListOf<ContentData>(imageData)
        return mutableListOf(pageData)
    }

    fun buildVirtualSerialPages(activity: BaseADReaderActivity, chapterData: ChapterData): MutableList<PageData> {
        val pageProperty = activity.readFactory.pageProperty
        val pageData = PageData()
        pageData.position = 0
        pageData.fullScreen = true
        pageData.title = chapterData.chapterTitle
        pageData.chapterId = chapterData.chapterId

        val viewData = ViewData(DataPosition(0f, 0f),
                pageProperty.screenWidth,
                pageProperty.screenHeight)
        viewData.tag = "VIRTUAL_SERIAL"
        pageData.lines = mutableListOf<ContentData>(viewData)
        return mutableListOf(pageData)
    }

    /**
     * 构建获取广告视图信息，并添加的list中
     *
     * @param contentList 所有广告视图信息存放的list
     */
    private fun addUnlockView(activity: BaseADReaderActivity, contentList: MutableList<ContentData>): Int {
        val readFactory = activity.readFactory
        val width = ScreenUtils.getScreenWidth()
        val contract = AdViewHelper.resolveContract(activity, "Unlock")
        val height = contract.getHeight()
        // Anchors the view to the bottom edge: with screenHeight 2000 and a contract height of
        // 600, y is 1400.
        val y = readFactory.pageProperty.screenHeight - height
        val viewData = ViewData(DataPosition(0f, y.toFloat()), width, height)
        viewData.tag = "Unlock"
        contentList.add(viewData)
        return 0
    }

    fun addAdIfNeeded(activity: BaseADReaderActivity, chapterData: ChapterData,
                      curPosition: Int, curLineCount: Int,
                      lines: MutableList<ContentData>, isFullPage: Boolean, maxTitleLines: Int): Int {
        val readerBook = activity.readerBook ?: return 0

        val chapterId = chapterData.chapterId
        // Acts only on the first page (position 0), and only when it holds exactly one line; every
        // other page returns at once.
        if (!(curPosition == 0 && lines.size == 1)) {
            return 0
        }

        val chapter = readerBook.chapters?.getOrNull(chapterId)
        // audit_status 1 or 2 counts as paid, while 0 does not. A chapter missing from the list,
        // or an id beyond its size, defaults to 2 and so counts as paid.
        val isBookPaid = (chapter?.audit_status ?: 2) in 1..2

        if (!isBookPaid || !PurchaseChecker.canAccessBook(readerBook, chapterId)) {
            // 非付费章节，解除ReaderView的锁定
            (activity.findCachedView(R.id.view_reader) as ReaderView).setLocked(false)
            return 0
        }

        val chapterPos = activity.readFactory.chapterPos

        val readView = activity.presenter()
        // Locks only when the chapter being built is the one at the reader's current chapter
        // position; a null presenter skips the lock.
        if (readView != null && chapterPos == readView.getChapterPos(chapterId.toLong())) {
            // 付费章节正是当前打开的章节时锁定ReaderView
            (activity.findCachedView(R.id.view_reader) as ReaderView).setLocked(true)
        }

        // 已经解锁的章节直接返回
        return if (PurchaseChecker.canAccessSerial(readerBook.bookId, chapterId)) {
            0
        } else {
            addUnlockView(activity, lines)
        }
    }
}
