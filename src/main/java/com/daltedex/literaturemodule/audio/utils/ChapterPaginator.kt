/*
 * Estimates how a chapter's words would split into reader pages without laying out real text.
 * initLayout must run first: it derives the page area, font sizes and spacings from the screen and
 * reader settings, and marks the layout valid only if all of them are positive. paginate then
 * wraps the title, turns the remaining and full page heights into line counts, and hands out words
 * page by page until the chapter is used up.
 */
package com.daltedex.literaturemodule.audio.utils

import android.app.Activity
import android.text.TextPaint
import app.util.dimen.DimenUtils
import com.daltedex.library.utils.StatusBarUtil
import com.daltedex.library.utils.ScreenMatchUtils
import com.daltedex.library.utils.ScreenUtil
import com.daltedex.literaturemodule.book.read.readerpage.local.ReaderSettings
import com.daltedex.literaturemodule.data.db.entity.Chapter

object ChapterPaginator {
    private var pageWidth = 0f
    private var pageHeight = 0f
    private var titleSize = 0f
    private var textSize = 0f
    private var lineSpacing = 0f
    private var paragraphSpacing = 0f
    private var layoutValid = false

    fun initLayout(activity: Activity) {
        // 计算全面屏顶部空出来的高度，减去16px，最小为0
        val statusBarHeight =
            ScreenMatchUtils.getCutoutHeight(activity).takeIf { it > 0 }
                ?: StatusBarUtil.getStatusBarHeight(activity)
        // Example: a 100 px cutout leaves 84 px to subtract from the page height, while anything
        // at or under 16 px subtracts nothing.
        val statusBar = (statusBarHeight - 16).coerceAtLeast(0)

        val screenSize = ScreenUtil.getScreenSize(activity)

        val pageHorizontalPadding = DimenUtils.dpToPx(25)
        pageWidth = (screenSize[0] - pageHorizontalPadding * 2).toFloat()

        val pageVerticalPadding = DimenUtils.dpToPx(46)
        pageHeight = (screenSize[1] - pageVerticalPadding * 2 - statusBar).toFloat()

        val pageTextSettings = ReaderSettings.instance.pageText
        val interval = ReaderSettings.instance.lineInterval

        titleSize = pageTextSettings.titleSize - DimenUtils.dpToPx(6).toFloat()
        textSize = pageTextSettings.textSize - DimenUtils.dpToPx(6).toFloat()
        lineSpacing = (pageTextSettings.intervalSize - DimenUtils.dpToPx(3)) * interval
        paragraphSpacing = textSize * 1.5f * interval
        layoutValid =
            pageWidth > 0f && pageHeight > 0f && titleSize > 0f && textSize > 0f && lineSpacing > 0f && paragraphSpacing > 0f
    }

    fun paginate(chapter: Chapter): List<AudioPageData>? {
        // Returns null until initLayout has produced positive sizes, or for a chapter with no
        // words.
        if (!layoutValid) return null
        if (chapter.wordsNum <= 0) return null
        val list = mutableListOf<AudioPageData>()
        var top: Float = pageHeight - lineSpacing
        var title: String = chapter.title ?: ""
        var wordsNum: Int = 0
        // 标题
        val titlePaint = TextPaint().apply { textSize = this@ChapterPaginator.titleSize }
        while (title.isNotEmpty()) {
            var breakTextCount = titlePaint.breakText(title, true, pageWidth, null)
            // When the break falls inside the title, it moves back to just after the last
            // whitespace so a word is not split; with no whitespace the hard break stands.
            if (breakTextCount < title.length) {
                var c: Char
                for (i in breakTextCount - 1 downTo 0) {
                    c = title[i]
                    if (c.isWhitespace()) {
                        breakTextCount = i + 1
                        break
                    }
                }
            }
            val substring = title.substring(0, breakTextCount)
            // 跳过换行
            if ("\n" != substring) {
                top -= (titleSize + lineSpacing)
                wordsNum += substring.trim().split("\\s+".toRegex())
                    .filter { str -> str.isNotBlank() }.size
            }
            title = title.substring(breakTextCount)
        }
        // 标题与正文间隔
        top -= paragraphSpacing
        // 总字数（含标题）
        var remainingWords = chapter.wordsNum + wordsNum
        var totalWords = 0
        val paint = TextPaint().apply { textSize = this@ChapterPaginator.textSize }
        // 以固定句子估算每行可容纳的字数（按9个字算）
        val words: Float =
            pageWidth / (paint.measureText("The sunshine, having no alternative, on the nothing new.") / 9f)
        while (remainingWords > 0) {
            // The first pass uses the height left under the title and later passes the full page;
            // the 1.25 factor enlarges each line's height by a quarter.
            val lines = (top / ((textSize + lineSpacing) * 1.25f)).toInt()
            top = pageHeight
            // Example: with 100 body words, 3 title words and room for 40, the first page takes
            // min(40, 100) plus 3, which is 43. Later pages take the rest, each with percent equal
            // to the words before it divided by 103.
            var contentWords = (lines * words).toInt()
                .coerceAtMost(remainingWords - if (list.isEmpty()) wordsNum else 0).coerceAtLeast(0)
            // 第一页包含标题字数
            if (list.isEmpty()) contentWords += wordsNum
            list.add(
                AudioPageData(
                    chapter.chapterId,
                    chapter.wordsNum + wordsNum,
                    list.size,
                    contentWords,
                    totalWords.toFloat() / (chapter.wordsNum + wordsNum)
                )
            )
            totalWords += contentWords
            remainingWords -= contentWords
        }
        return list
    }
}
