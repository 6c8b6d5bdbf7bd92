package com.daltedex.literaturemodule.commercial.util

import com.dalmeria.readerlib.model.PageData
import com.dalmeria.readerlib.model.ViewData

/** What kind of page the reader engine is showing (pages built by ChapterPageBuilder). */
object PageTypeUtil {
    const val TAG_UNLOCK = "Unlock"

    /** A full-screen page drawn from a view (ad or virtual-serial page) rather than from text. */
    @JvmStatic
    fun isAdPage(page: PageData?): Boolean =
        page != null && page.fullScreen && page.lines?.firstOrNull() is ViewData

    /** A page of a locked chapter that carries the unlock view. */
    @JvmStatic
    fun isUnlockPage(page: PageData?): Boolean =
        page?.lines?.any { it is ViewData && it.tag == TAG_UNLOCK } == true
}
