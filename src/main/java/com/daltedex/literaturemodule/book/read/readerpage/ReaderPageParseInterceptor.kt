package com.daltedex.literaturemodule.book.read.readerpage

import android.view.View
import com.daltedex.literaturemodule.commercial.core.AdViewHelper
import com.dalmeria.readerlib.model.ChapterData
import com.dalmeria.readerlib.model.ContentData
import com.dalmeria.readerlib.model.PageData
import com.dalmeria.readerlib.model.ParagraphData
import com.dalmeria.readerlib.model.ViewData
import com.dalmeria.readerlib.page.parse.ParagraphParseInterceptor

/**
 * The reader's paragraph hooks: no content is put between paragraphs (0 height), a drawn page is
 * what the page statistics count, and a "VIRTUAL_SERIAL" view line is its ad contract's view. The
 * unlock block comes from the reader's ad listener, made and bound anew each time its page is drawn
 * (so it shows the coin balance of that time).
 */
class ReaderPageParseInterceptor(private val activity: ReaderActivity) : ParagraphParseInterceptor {

    override fun paragraphIntercept(chapter: ChapterData, pages: MutableList<PageData>, paragraphs: MutableList<ParagraphData>) {
    }

    override fun paragraphFinishIntercept(chapter: ChapterData, pageIndex: Int, lineIndex: Int,
                                          list: MutableList<ContentData>, paragraphs: MutableList<ParagraphData>): Int = 0

    override fun drawPageCompleted(pageData: PageData) {
        activity.showPageTip(pageData)
    }

    override fun getView(viewData: ViewData): View? =
            when (viewData.tag) {
                "VIRTUAL_SERIAL" -> AdViewHelper.resolveContract(activity, viewData.tag).getOrCreateAdView()
                else -> null
            }
}
