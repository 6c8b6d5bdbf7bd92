/*
 * Paragraph-parse interceptor for the reader activity whose only active hook forwards each
 * finished page to the activity's chapter-end popup check. Constructing it also installs a
 * delegate on the activity's page factory that reports paragraphs as disabled. The remaining hooks
 * leave the parsed data unchanged and supply no custom views.
 */
package com.daltedex.literaturemodule.book.read.readerpage

import android.view.View
import android.view.ViewConfiguration
import com.dalmeria.readerlib.model.ChapterData
import com.dalmeria.readerlib.model.ContentData
import com.dalmeria.readerlib.model.PageData
import com.dalmeria.readerlib.model.ParagraphData
import com.dalmeria.readerlib.model.ViewData
import com.dalmeria.readerlib.page.parse.ParagraphParseInterceptor
import com.dalmeria.readerlib.paragraph.ParagraphControlDelegate

class ReaderPageInterceptor(
    owner: ReaderActivity
) : ParagraphParseInterceptor {

    private val readerActivity: ReaderActivity = owner

    init {
        // This runs in the constructor, so the activity's page factory must already exist when the
        // interceptor is created.
        owner.getPageFactory().setParagraphEnableDelegate(ParagraphDelegate())
    }

    override fun drawPageCompleted(page: PageData) {
        readerActivity.tryShowChapterEndPop(page)
    }

    override fun paragraphFinishIntercept(
        chapterData: ChapterData,
        startPosition: Int,
        endPosition: Int,
        lines: MutableList<ContentData>,
        paragraphDataInfo: MutableList<ParagraphData>
    ): Int = 0

    override fun paragraphIntercept(
        chapterData: ChapterData,
        pageList: MutableList<PageData>,
        paragraphDataInfo: MutableList<ParagraphData>
    ) {

    }

    override fun getView(viewData: ViewData): View? = null

    class ParagraphDelegate : ParagraphControlDelegate {
        override fun isEnable(): Boolean = false

        /**
         * Platform long-press timeout in milliseconds, widened from Int to Long.
         */
        override fun getLongPressTimeout(): Long = ViewConfiguration.getLongPressTimeout().toLong()
    }
}
