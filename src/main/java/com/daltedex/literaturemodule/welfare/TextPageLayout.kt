package com.daltedex.literaturemodule.welfare

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.StaticLayout
import android.text.TextPaint
import app.util.dimen.DimenUtils
import com.daltedex.library.utils.LanguageManager
import com.daltedex.library.utils.ScreenUtil
import com.daltedex.literaturemodule.book.read.readerpage.local.PageText
import com.daltedex.literaturemodule.book.read.readerpage.local.ReaderSettings
import com.daltedex.literaturemodule.welfare.bean.TextBlock
import com.daltedex.literaturemodule.welfare.bean.TextLine
import com.daltedex.literaturemodule.welfare.bean.WelfareMultiItem
import com.dalmeria.readerlib.model.ChapterData
import com.dalmeria.readerlib.util.Utils
import java.io.BufferedReader
import java.io.IOException

/**
 * Paints and sizes are read from ReaderSettings once, at first use; only updateStyle refreshes
 * them afterwards.
 */
object TextPageLayout {
    private val paddingLeft = DimenUtils.dpToPx(16f).toFloat()
    private val contentWidth = ScreenUtil.getScreenWidth() - paddingLeft * 2
    private var isNightMode = LanguageManager.isEnglishOrSpanish()
    private var pageText: PageText = ReaderSettings.getInstance().getPageText()
    private var lineSpacing: Float = ReaderSettings.getInstance().lineInterval
    private var textColor = Color.parseColor("#1A1A1A")
    private var pageHeight = getPageHeight()


    private var titlePaint = TextPaint().apply {
        color = textColor
        textSize = getTitleTextSize()
        style = Paint.Style.FILL_AND_STROKE
        typeface = if (isNightMode) ReaderSettings.getInstance().boldTypeface else ReaderSettings.getInstance().customTypeface
        isAntiAlias = true
    }
    private var textPaint = TextPaint().apply {
        color = textColor
        textSize = getBodyTextSize()
        typeface = if (isNightMode) ReaderSettings.getInstance().regularTypeface else ReaderSettings.getInstance().customTypeface
        letterSpacing = if (isNightMode) 0f else 0.05f
        isAntiAlias = true
    }

    private fun getIntervalPadding() = if (isNightMode) DimenUtils.dpToPx(3f) else 0

    private val intervalHeight
        get() = ((pageText.intervalSize - getIntervalPadding()) * lineSpacing).toInt()

    private val lineSpacingFactor
        get() = if (isNightMode) 1.5f else 1.2f

    private val lineHeight
        get() = (getBodyTextSize() * lineSpacingFactor * lineSpacing).toInt()

    /**
     * The budget is 128, times 3 when isNightMode, scaled by text size against TEXT7. At TEXT7's
     * size it is 128, or 384 when isNightMode.
     */
    private fun getPageHeight() = (128 * (if (isNightMode) 3f else 1f) * (pageText.getTextSize().toFloat() / PageText.TEXT7.getTextSize())).toInt()

    private fun getTitleInset() = if (isNightMode) DimenUtils.dpToPx(6f) else 0

    private fun getTitleTextSize() = pageText.getTitleSize().toFloat() - getTitleInset()

    /**
     * The title inset is also taken off the body size.
     */
    fun getBodyTextSize() = pageText.getTextSize().toFloat() - getTitleInset()

    fun updateStyle(nightMode: Boolean) {
        val markId = ReaderSettings.getInstance().getPageText()
        val fontType = ReaderSettings.getInstance().lineInterval
        // Nothing changed, so the existing paints are kept.
        if (isNightMode == nightMode && pageText == markId && lineSpacing == fontType) {
            return
        }
        isNightMode = nightMode
        pageText = markId
        lineSpacing = fontType
        // Recomputed after the assignments above, because getPageHeight and the paint sizes read
        // them.
        pageHeight = getPageHeight()
        titlePaint = TextPaint().apply {
            color = textColor
            textSize = getTitleTextSize()
            style = Paint.Style.FILL_AND_STROKE
            typeface = if (isNightMode) ReaderSettings.getInstance().boldTypeface else ReaderSettings.getInstance().customTypeface
            isAntiAlias = true
        }
        textPaint = TextPaint().apply {
            color = textColor
            textSize = getBodyTextSize()
            typeface = if (isNightMode) ReaderSettings.getInstance().regularTypeface else ReaderSettings.getInstance().customTypeface
            letterSpacing = if (isNightMode) 0f else 0.05f
            isAntiAlias = true
        }
    }

    @Throws(IOException::class)
    fun paginate(chapter: ChapterData, source: BufferedReader): List<WelfareMultiItem> {
        val block = mutableListOf<WelfareMultiItem>()
        val list = mutableListOf<TextLine>()
        var paint = titlePaint
        var line = chapter.getChapterTitle()
        var isTitle = true
        val titleLineHeight = getTitleTextSize()
        val bodyLineHeight = getBodyTextSize()
        val intervalHeight = intervalHeight
        val lineHeight = lineHeight
        var blockHeight = pageHeight
        var lineBreakHeight = intervalHeight.toFloat()
        // The first line starts one interval below the top.
        var startY = lineBreakHeight
        var blockPos = 1
        var charsCount = 0
        var paragraphPos = 1
        // The first pass lays out the title without reading from source. Later passes read until
        // readLine returns null.
        while (isTitle || source.readLine().also { if (it != null) line = it } != null) {
            if (!isTitle) {
                line = line.replace("\\s", "")
                // Blank lines produce no TextLine and use no character offset.
                if (Utils.isBlank(line)) continue
                line = if (isNightMode) {
                    val str = Utils.fullToHalf(line + "\n")
                    Utils.trimBeforeReplace(str, "")
                } else {
                    val str = Utils.halfToFull("  $line\n")
                    Utils.trimBeforeReplace(str, "\u3000\u3000")
                }
            }
            // The block budget is charged per character of the prepared line, not per pixel.
            blockHeight -= line.length

            while (line.isNotEmpty()) {
                var subStrLen = paint.breakText(line, true, contentWidth, null)

                // 分离空格
                if (isNightMode && subStrLen < line.length) {
                    // Back up to the last whitespace so a word is not split. Because i + 1 is at
                    // least 1, every pass still consumes text.
                    for (i in subStrLen - 1 downTo 0) {
                        if (line.get(i).isWhitespace()) {
                            subStrLen = i + 1
                            break
                        }
                    }
                }

                val text = line.substring(0, subStrLen)
                // A fragment that is only the trailing newline adds no line and no spacing.
                if (text != "\n") {
                    // y is a baseline, so it moves down by the text size before the line is
                    // placed.
                    startY += if (isTitle) titleLineHeight else bodyLineHeight
                    list.add(TextLine(paddingLeft, startY, isTitle, text, paragraphPos))
                    if (!isTitle) {
                        charsCount += text.length
                        // Offsets count body characters only and start at 1. Title characters are
                        // never counted.
                        paragraphPos += text.length
                    }
                    startY += lineBreakHeight  //行间距
                }
                line = line.substring(subStrLen)
            }
            // An extra gap follows every paragraph.
            startY += lineHeight

            if (isTitle) {
                isTitle = false
                paint = textPaint
            }

            // A block is only cut at a paragraph end, so a long paragraph can overrun the budget.
            if (blockHeight <= 0) {
                block.add(WelfareMultiItem(TextBlock(list.toList(), blockPos, startY, chapter.chapterId),2))
                list.clear()
                startY = 0f
                // The next block starts where this one ended. Start 1 with 300 characters gives
                // 301.
                blockPos += charsCount
                paragraphPos = blockPos
                charsCount = 0
                blockHeight = pageHeight
            }
        }

        // A trailing block is emitted only if something was consumed since the last cut.
        if (blockHeight < pageHeight) {
            block.add(WelfareMultiItem(TextBlock(list.toList(), blockPos, startY, chapter.chapterId),2))
        }
        source.close()
        return block
    }

    fun drawLines(canvas: Canvas, list: List<TextLine>?) {
        if (list.isNullOrEmpty()) return
        list.forEach { line ->
            val content = line.content
            if (content.isBlank()) return@forEach

            if (line.isBold) {
                canvas.drawText(content, line.x, line.y, titlePaint)
                return@forEach
            }

            // A line ending in a newline closes its paragraph. It is not stretched, and the
            // newline is not drawn.
            val isMiddle = content.last() == '\n'
            val lastIndex = content.lastIndex
            val addSpaces = if (!isMiddle && !isNightMode) {
                // Spare width is split across the gaps between characters. 10 characters with 20px
                // spare give 9 gaps of about 2.22px each.
                val extraWidth = contentWidth - StaticLayout.getDesiredWidth(content, textPaint)
                extraWidth / lastIndex
            } else 0f
            var posX = line.x

            content.forEachIndexed { index, char ->
                if (!isMiddle || index != lastIndex || char != '\n') {
                    val charStr = char.toString()
                    val newPosX = posX + textPaint.measureText(charStr) + addSpaces
                    canvas.drawText(charStr, posX, line.y, textPaint)
                    posX = newPosX
                }
            }
        }
    }
}
