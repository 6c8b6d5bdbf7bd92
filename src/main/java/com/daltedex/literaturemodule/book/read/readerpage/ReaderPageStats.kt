/*
 * Builds a PageModel snapshot of the page factory's current page: the page count in its list, a
 * one-based index, a character count, a page-type label and the chapter id. The label comes from
 * scanning the page's lines for cover images or unlock views. The object also holds one shared
 * page-type string, set and read by callers, which is separate from that computed label.
 */
package com.daltedex.literaturemodule.book.read.readerpage

import com.cloud.noveltracer.PageModel
import com.dalmeria.readerlib.model.ImageData
import com.dalmeria.readerlib.model.PageData
import com.dalmeria.readerlib.model.ViewData
import com.dalmeria.readerlib.page.PageFactory

object ReaderPageStats {

    fun buildStats(pageFactory: PageFactory): PageModel {
        val chapterPageCount = pageFactory.getCurPageList()?.size ?: 0
        // Position 0 gives index 1; with no current page, -1 + 1 gives 0.
        val chapterIndex = (pageFactory.getCurPage()?.position ?: -1) + 1
        val pageType = pageFactory.getCurPage()?.let { resolvePageType(it) } ?: "TXT"
        // Western text counts words and other text counts bytes; either falls back to 0.
        val charCount = if (pageFactory.isWestern) pageFactory.getCurPage()?.wordLength ?: 0
        else pageFactory.getCurPage()?.byteLength ?: 0
        val chapterId = pageFactory.getCurPage()?.chapterId ?: -1
        return PageModel(
            chapterPageCount,
            chapterIndex,
            charCount,
            pageType,
            chapterId
        )
    }

    private fun resolvePageType(pageData: PageData): String {
        var hasCover = false
        var hasUnlock = false
        pageData.lines?.forEach { content ->
            when (content) {
                is ImageData -> if (content.tag == "cover") hasCover = true
                is ViewData -> when (content.tag) {
                    "VIRTUAL_SERIAL", "Unlock" -> hasUnlock = true
                }
            }
        }
        // A cover outranks an unlock marker, so a page with both is reported as COVER.
        return when {
            hasCover -> "COVER"
            hasUnlock -> "TXT_UNLOCK"
            else -> "TXT"
        }
    }

    /** How the reader reached the page being recorded (CATALOG, DOWNLOAD, UNLOCK, ... or OTHER). */
    private var pageType: String = ""

    fun setPageType(type: String) {
        pageType = type
    }

    fun getPageType(): String = pageType

    /** The page facts the reading recorder keeps for a page turn. */
    fun getPageInfo(pageFactory: PageFactory): PageModel = buildStats(pageFactory)
}
