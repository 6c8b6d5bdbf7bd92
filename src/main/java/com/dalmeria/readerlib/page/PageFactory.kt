/*
 * Splits each chapter's text into pages of positioned lines and characters, keeps page lists for
 * the current chapter and cached neighbours, and paints the current page into a bitmap for the
 * reader view. Loading runs openChapter or parseCurChapter, then dealLoadPageList, loadPageList
 * and loadPages, with the text supplied by the subclass through hasChapterData and
 * getChapterReader. Optional interceptors can insert pages, content and reserved heights while the
 * text is laid out. next, prev and pageCancel move mCurPage inside mCurPageList, or rotate the
 * previous, current and next chapter lists when a turn crosses a chapter. prepareDisplay must run
 * before any layout or drawing, because it creates the page geometry that loadPages and drawCenter
 * read.
 */
package com.dalmeria.readerlib.page

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.view.View
import com.dalmeria.readerlib.ReadConfig
import com.dalmeria.readerlib.ReadTheme
import com.dalmeria.readerlib.ReaderView
import com.dalmeria.readerlib.component.FooterComponent
import com.dalmeria.readerlib.component.HeaderComponent
import com.dalmeria.readerlib.component.ImageComponent
import com.dalmeria.readerlib.component.LineComponent
import com.dalmeria.readerlib.component.ParagraphComponent
import com.dalmeria.readerlib.listener.OnPageChangeListener
import com.dalmeria.readerlib.model.ChapterData
import com.dalmeria.readerlib.model.CharData
import com.dalmeria.readerlib.model.ContentData
import com.dalmeria.readerlib.model.DataPosition
import com.dalmeria.readerlib.model.ImageData
import com.dalmeria.readerlib.model.LineData
import com.dalmeria.readerlib.model.LinkableData
import com.dalmeria.readerlib.model.PageData
import com.dalmeria.readerlib.model.ParagraphData
import com.dalmeria.readerlib.model.SelectedMode
import com.dalmeria.readerlib.model.SimplePageParagraphData
import com.dalmeria.readerlib.model.ViewData
import com.dalmeria.readerlib.model.WordData
import com.dalmeria.readerlib.page.parse.PageParseInterceptor
import com.dalmeria.readerlib.page.parse.ParagraphParseInterceptor
import com.dalmeria.readerlib.paragraph.ParagraphCommentConfig
import com.dalmeria.readerlib.paragraph.ParagraphControlDelegate
import com.dalmeria.readerlib.util.ReadPageManager
import com.dalmeria.readerlib.util.UpdateUtil
import com.dalmeria.readerlib.util.Utils
import java.io.BufferedReader
import kotlin.text.Regex

/**
 * The constructor registers the factory with the view, builds the drawing components and paints,
 * and applies the theme's page mode and background colour. A subclass decides where chapter text
 * comes from, how the status text reads, and how the next chapter is preloaded.
 */
abstract class PageFactory(readerView: ReaderView, readConfig: ReadConfig, readTheme: ReadTheme) {
    private var mReaderView = readerView
    protected var mContext: Context
    /**
     * Created only in prepareDisplay, setBottomSpace and setTopSpace. Reading it earlier, from
     * loadPages, drawCenter or readProperty, throws UninitializedPropertyAccessException.
     */
    private lateinit var mPageProperty: PageProperty
    /**
     * These three margins are in dp; Utils.dp2Px converts them each time a PageProperty is built.
     */
    private val DEFAULT_MARGIN_HEIGHT = 46f
    private val DEFAULT_TIP_MARGIN_HEIGHT = 16f
    private val DEFAULT_MARGIN_WIDTH = 25f
    /**
     * Set when a paragraph-end interceptor asks for more height than is left on the page. The next
     * page-break call in parseParagraphFinishIntercept then asks again for the new page and clears
     * the flag.
     */
    private var hasNoShowComponent = false

    //书籍页面解析回调
    open var mPageInterceptor: PageInterceptor? = null

    //章节列表
    protected var mChapterList: MutableList<ChapterData> = arrayListOf()

    //书籍绘制画笔
    private val mTipPaint = Paint()
    private val mBgPaint = Paint()

    //阅读状态
    protected var mStatus = PageStatus.STATUS_LOADING

    /**
     * Holds the page that was current before the last turn. pageCancel restores it when a turn
     * inside one chapter is undone.
     */
    private var mCancelPage: PageData? = null//前一页
    private var mCurPage: PageData? = null//当前页
    /**
     * -1 means no page has been found yet. loadPages sets it to the first page whose range holds
     * ReadPageManager.openPageByteLength, and openChapter and prepareDisplay use it to restore the
     * reading position.
     */
    private var pageIndex = -1
    /**
     * The current chapter's pages and paragraphs are volatile, so a write from one thread is seen
     * at once by readers on other threads.
     */
    @Volatile
    private var mCurPageList: MutableList<PageData>? = null
    @Volatile
    private var mCurPageParagraphData: MutableList<ParagraphData>? = null

    /**
     * Pages of the chapter before the current one, kept after a forward chapter turn.
     * parsePrevChapter reuses them only if the chapterId of their first page matches.
     */
    private var mPrePageList: MutableList<PageData>? = null
    private var mPrePageParagraphData: MutableList<ParagraphData>? = null

    /**
     * Protected so that subclasses can fill them, for example when preloading. parseNextChapter
     * reuses them only when the first page's chapterId matches the target chapter.
     */
    @Volatile
    protected var mNextPageList: MutableList<PageData>? = null
    @Volatile
    protected var mNextPageParagraphData: MutableList<ParagraphData>? = null


    //组件
    private lateinit var headerComponent: HeaderComponent
    private lateinit var footerComponent: FooterComponent
    private lateinit var imageComponent: ImageComponent
    private lateinit var lineComponent: LineComponent
    private lateinit var paragraphComponent: ParagraphComponent

    private var mReadConfig = readConfig
    private var mReadTheme = readTheme
    private lateinit var mBgRect: RectF
    /**
     * Stays at 100 until updateBattery reports a real level.
     */
    private var mBatteryLevel = 100
    private var mFullNoRefresh = false
    /**
     * Largest number of highlighted word runs that findLinkableData keeps on one page. Runs beyond
     * it lose their wordData.
     */
    private var lightWords = 3
    /**
     * When true, checkWordRepeat always answers false, so the same word may be highlighted more
     * than once on a page.
     */
    private var lightRepeat = false
    var isChapterOpen = false
        private set
    private var isClose = false
    private var isListenMode = false
    var isWestern = false
        protected set
    /**
     * Direction of the last turn, true for forward. pageCancel uses it to decide whether restoring
     * mCancelPage is enough.
     */
    private var isGoNextPage = false
    /**
     * While true, prepareDisplay draws without calling openChapter. openChapter clears it.
     */
    private var isFirstOpen = false
    /**
     * Remembers the hasImage flag of the last drawPage, so updateBattery and updateTime redraw in
     * the same way.
     */
    var mHasImage = true
    //处理电子书回调
    private var mPageParseInterceptor: PageParseInterceptor? = null
    private var mParagraphParseInterceptor: ParagraphParseInterceptor? = null
    /**
     * Index into mChapterList, not a chapterId. Listeners receive this index through
     * chapterChangeCallback.
     */
    protected var mCurChapterPos = 0
    /**
     * Chapter index in use before the last chapter switch. The cancel helpers swap it with
     * mCurChapterPos to undo the switch.
     */
    private var mLastChapterPos = 0
    /**
     * Reset for every page. lineIntercept grants adType 1 and adType 2 at most once each until the
     * next reset.
     */
    private var hasMiddle = false
    private var hasBottom = false
    private var mPageMode: PageMode? = null
    open var mPageChangeListener: OnPageChangeListener? = null

    /**
     * Extra space kept at the bottom and top of the page. It is copied into each new PageProperty.
     */
    private var bottomMarginSpace = 0
    private var topMarginSpace = 0
    private var screenWidth = 0
    private var screenHeight = 0

    private var isChapterListPrepare: Boolean = false

    private var paragraphEnableDelegate: ParagraphControlDelegate? = null

    /**
     * The order matters: the components must exist before initPaint and before any setter forwards
     * config or theme to them. setBookFactory is called here and again inside initReaderView.
     */
    init {
        readerView.setBookFactory(this)
        mContext = readerView.context
        mReadTheme = readTheme
        mReadConfig = readConfig
        initComponent(mContext, mReadConfig, mReadTheme)
        initPaint()
        this.initReaderView()
    }

    /**
     * paragraphComponent gets the line component and this factory, so it is built last.
     */
    private fun initComponent(context: Context, readConfig: ReadConfig, mReadTheme: ReadTheme) {
        headerComponent = HeaderComponent(context, readConfig, mReadTheme)
        //页脚组件
        footerComponent = FooterComponent(context, readConfig, mReadTheme)
        //图片组件，
        imageComponent = ImageComponent(context, readConfig, mReadTheme)
        //文本内容组件
        lineComponent = LineComponent(context, readConfig, mReadTheme)
        //段评组件
        paragraphComponent =
            ParagraphComponent(context, readConfig, mReadTheme, lineComponent, this)
    }

    /**
     * mTipPaint is used only by drawCenter for status text. It is rebuilt after a language change
     * because mReadConfig may then carry another text size or typeface.
     */
    private fun initPaint() {
        mTipPaint.color = mReadTheme.mTextColor
        mTipPaint.textAlign = Paint.Align.LEFT
        mTipPaint.textSize = mReadConfig.mTextSize
        mTipPaint.isAntiAlias = true
        mTipPaint.isSubpixelText = true
        mTipPaint.typeface = mReadConfig.mTypeface
        mBgPaint.color = mReadTheme.mBgColor
    }

    /**
     * 在页面中央绘制提示文字
     */
    private fun drawCenter(str: String, canvas: Canvas) {
        // FontMetrics.top is negative and bottom is positive, so height is negative and y lands
        // below the middle. With top -30, bottom 8 and screenHeight 2000, height is -38 and the
        // baseline is y = 1019, so the glyphs span about 989 to 1027.
        val fontMetrics = mTipPaint.getFontMetrics()
        val height = fontMetrics.top - fontMetrics.bottom
        val width = mTipPaint.measureText(str)
        val x: Float = (mPageProperty.screenWidth - width) / 2f
        val y: Float = ((mPageProperty.screenHeight - height) / 2f)
        canvas.drawText(str, x, y, mTipPaint)
    }

    /**
     * Returns null when the subclass reports no data for the chapter, which the caller treats as
     * still loading. An index outside mChapterList throws, and dealLoadPageList turns that into
     * STATUS_ERROR.
     */
    protected fun loadPageList(chapterPos: Int): Pair<MutableList<PageData>, MutableList<ParagraphData>>? {
        val chapter = mChapterList[chapterPos]
        return if (!hasChapterData(chapter)) null
        else loadPages(chapter, getChapterReader(chapter))
    }

    /**
     * 加载章节的分页数据
     */
    private fun dealLoadPageList(chapter: Int, isToast: Boolean = true) {
        // There are four outcomes. A null pair gives STATUS_LOADING. An empty list gives
        // STATUS_EMPTY plus one blank page, so indexing page 0 stays valid. A non-empty list goes
        // through chapterIntercept and gives STATUS_FINISH. Any exception leaves a null list and
        // STATUS_ERROR. isToast set to false suppresses the listener callbacks.
        try {
            val pair = loadPageList(chapter)
            mCurPageList = pair?.first
            mCurPageParagraphData = pair?.second

            if (mCurPageList != null) {//是否存在章节数据
                if (mCurPageList!!.isEmpty()) {
                    mStatus = PageStatus.STATUS_EMPTY
                    val data = PageData()
                    data.lines = arrayListOf()
                    mCurPageList!!.add(data)
                } else {
                    // chapterIntercept may replace both the page list and the paragraph list, so
                    // both fields take its result.
                    mPageInterceptor?.let {
                        val result = it.chapterIntercept(mCurPageList!!, mCurPageParagraphData)
                        mCurPageList = result.first
                        mCurPageParagraphData = result.second
                    }
                    mStatus = PageStatus.STATUS_FINISH
                }
            } else mStatus = PageStatus.STATUS_LOADING

        } catch (e: Exception) {
            e.printStackTrace()
            mCurPageList = null
            mStatus = PageStatus.STATUS_ERROR
        }
        if (isToast) chapterChangeCallback()
    }

    /*
    * 加载页面
    * @param chapter
    * @param br
    * @return
    * */
    private fun loadPages(
        chapter: ChapterData,
        br: BufferedReader
    ): Pair<MutableList<PageData>, MutableList<ParagraphData>> {
        // Splits one chapter into pages. startY is the space left on the page being filled,
        // counted down from visibleHeight; each line takes its text height plus a line or title
        // interval. A line that would bring startY to 0 or below is laid out again on a fresh
        // page. Any exception ends parsing and is passed on to the caller, and the
        // reader is closed in every case.
        val pages = arrayListOf<PageData>()
        // Content of the page being built. ContentData lets interceptors add items that are not
        // text lines.
        val linesList = arrayListOf<ContentData>()

        //起始高度
        val headerTextLines: ArrayList<LineData> = arrayListOf()
        var startY = mPageProperty.visibleHeight
        pageIndex = -1
        // Sum of line.length over the body lines on the page being built. It is stored as the
        // page's byteLength and reset at each page break.
        var byteLengthFromStart = 0
        hasMiddle = false
        hasBottom = false
        // Asked for once per chapter. Each item's positions are recomputed per paragraph, and its
        // showCount keeps counting across the chapter's paragraphs.
        val wordList = mPageInterceptor?.wordIntercept(chapter)

        val title: String = chapter.chapterTitle
        // The title is laid out first as paragraph 0, without reading from br; paragraphIsTitle
        // selects title paint and title spacing until it ends.
        var paragraph: String = title
        var paragraphIsTitle = true
        var paragraphIndex = 0
        var wordCount = 0
        // Running offset of each paragraph, starting at 1 and advanced by each ParagraphData's own
        // byteLength.
        var byteLength = 1
        // Start offset of the page being built. Each finished page's byteLength is added to it, so
        // page ranges follow one another. For example, pages of 500 and 480 start at 1, 501 and
        // 981.
        var byteLengthFromRealCutStart = 1
        val allParagraphData = arrayListOf<ParagraphData>()
        val tempParagraphData = arrayListOf<ParagraphData>()
        // For chapterId 1, paragraphs that end on the first page are keyed at pages.size + 1. The
        // offset drops to 0 at the first page break.
        var addParagraphName = if (chapter.chapterId == 1) 1 else 0
        try {
            while (true) {
                if (!paragraphIsTitle) {
                    val line = br.readLine()
                    // A null line means end of input. Leftover content becomes the last page:
                    // pageIntercept runs first so inserted pages come before it, and
                    // checkPageIndexFromPages then searches for the opening page among all pages.
                    if (line == null) {
                        // 读取结束，剩余内容组成最后一页
                        if (linesList.size != 0) {
                            pageIntercept(chapter, pages, tempParagraphData)
                            lineIntercept(chapter, pages, startY, linesList, true)
                            appendPage(
                                startY, pages, linesList, title, chapter, headerTextLines,
                                wordCount, byteLengthFromStart, byteLengthFromRealCutStart
                            )
                            checkPageIndexFromPages(pages)
                            linesList.clear()
                        }
                        paragraphIntercept(chapter, pages, allParagraphData)
                        break
                    }
                    paragraph = line
                }

                if (paragraphIsTitle) {
                    // Reserves the title's paragraph gap minus tipMarginHeight before the title's
                    // first line. When the title ends, the code adds back mTitleInterval and
                    // subtracts mTitleParagraph again.
                    startY -= (mReadConfig.mTitleParagraph.toInt() - mPageProperty.tipMarginHeight)
                } else {
                    var oldParagraph = paragraph.replace("\\s", "")
                    // Blank lines are skipped before a ParagraphData is made, so they use no
                    // paragraph index and no offset.
                    if (Utils.isBlank(oldParagraph)) {
                        continue
                    }
                    // Western text is turned into half-width and ends with a newline. Other text
                    // is turned into full-width, starts with two spaces and uses an ideographic
                    // indent of two U+3000 characters. Word positions below are computed on this
                    // same string, so they line up with wordIndex.
                    oldParagraph = if (isWestern) Utils.trimBeforeReplace(Utils.fullToHalf("$oldParagraph\n"), "")
                    else Utils.trimBeforeReplace(Utils.halfToFull("  $oldParagraph\n"), "　　")
                    paragraph = oldParagraph
                    // Ranges taken by earlier words in wordList win. A later word whose match
                    // overlaps one of them is dropped in getWordAllPositions.
                    val usedPositions = arrayListOf<Pair<Int, Int>>()
                    wordList?.forEach { item ->
                        item.positions =
                            getWordAllPositions(item, oldParagraph, usedPositions)
                        usedPositions.addAll(item.positions)
                    }
                }

                // Arguments are paragraph index, chapterId, text, text length and the running
                // offset.
                val paragraphData = ParagraphData(
                    paragraphIndex,
                    chapter.chapterId,
                    paragraph,
                    paragraph.length,
                    byteLength
                )
                byteLength += paragraphData.byteLength
                allParagraphData += paragraphData
                // Geometry of the paragraph's part on the current page. The start comes from its
                // first line there, the end is pushed down by each later line, and both are reset
                // at a page break.
                var paragraphStart: PointF? = null
                var paragraphEnd = PointF(
                    mPageProperty.marginWidth.toFloat() + mPageProperty.visibleWidth,
                    0f
                )
                var paragraphStartRect: RectF? = null
                var paragraphEndRect = RectF(
                    0f,
                    0f,
                    mPageProperty.marginWidth.toFloat() + mPageProperty.visibleWidth,
                    0f
                )
                var paragraphLineCount = 0
                var paragraphText = ""
                // 字符在段落中的位置
                var wordIndex = 0
                while (true) {
                    // The paragraph is fully placed. Its last part is recorded, the paragraph-end
                    // interceptor may take height, and the trailing spacing is adjusted before the
                    // next paragraph is read.
                    if (paragraph.isEmpty()) {
                        tempParagraphData += paragraphData
                        // Pages not yet added, so pages.size is the index the page being built
                        // will get. adjustParagraphAfterInsertNewPage moves this key if an
                        // interceptor inserts pages first.
                        val key = pages.size + addParagraphName
                        paragraphData.info[key] = SimplePageParagraphData(key, paragraphText).apply {
                            this.paragraphStart = paragraphStart
                            this.paragraphEnd = paragraphEnd
                            this.paragraphStartRect = paragraphStartRect
                            this.paragraphEndRect = paragraphEndRect
                            this.lineCount = paragraphLineCount
                        }
                        startY -= parseParagraphFinishIntercept(
                            chapter,
                            paragraphIndex,
                            startY,
                            linesList,
                            allParagraphData
                        )
                        // A body paragraph's last line already took mLineInterval. Adding it back
                        // and taking mParagraphSize leaves the paragraph gap instead; with an
                        // interval of 10 and a gap of 20, 10 more pixels are used.
                        if ((!paragraphIsTitle && linesList.size != 0))
                            startY += (mReadConfig.mLineInterval - mReadConfig.mParagraphSize)
                        if (paragraphIsTitle) {
                            startY += (mReadConfig.mTitleInterval - mReadConfig.mTitleParagraph.toInt())
                            paragraphIsTitle = false
                        }
                        paragraphIndex++
                        break
                    }
                    // Line height is the paint's textSize, not the font metrics, so the space a
                    // line takes is textSize plus its interval.
                    val textHeight = if (paragraphIsTitle) headerComponent.titlePaint.textSize.toInt()
                    else lineComponent.textPaint.textSize.toInt()
                    startY -= textHeight
                    // The line no longer fits. The current page is closed, startY is reset for a
                    // fresh page, and continue lays out the same remaining text again at the top
                    // of the new page.
                    if (startY <= 0) {
                        pageIntercept(chapter, pages, tempParagraphData)
                        val page = PageData()
                        hasMiddle = false
                        hasBottom = false
                        page.position = pages.size
                        page.title = title
                        page.lines = ArrayList(linesList)
                        page.titleLines = ArrayList(headerTextLines)
                        page.chapterId = chapter.chapterId
                        page.wordLength = wordCount
                        page.byteLength = byteLengthFromStart
                        page.byteLengthFromStart = byteLengthFromRealCutStart
                        // Marks the page holding the reading position, if none has been marked
                        // yet. The range is [start, start + byteLength); with start 1 and
                        // byteLength 500, offsets 1 to 500 select it.
                        val openPageByteLength = ReadPageManager.openPageByteLength
                        if (openPageByteLength >= byteLengthFromRealCutStart
                            && openPageByteLength < page.byteLength + byteLengthFromRealCutStart
                            && pageIndex == -1
                        ) pageIndex = page.position
                        pages.add(page)
                        byteLengthFromRealCutStart += page.byteLength
                        linesList.clear()
                        val fullHeight = mPageProperty.visibleHeight
                        headerTextLines.clear()
                        // The part of the paragraph shown on the closed page is keyed by that
                        // page's position, without the addParagraphName offset.
                        paragraphData.info[page.position] = SimplePageParagraphData(page.position, paragraphText).apply {
                            this.paragraphStart = paragraphStart
                            this.paragraphEnd = paragraphEnd
                            this.paragraphStartRect = paragraphStartRect
                            this.paragraphEndRect = paragraphEndRect
                            this.lineCount = paragraphLineCount
                        }
                        // New objects are needed because the SimplePageParagraphData just stored
                        // still points at the old PointF and RectF.
                        paragraphEnd = PointF(
                            mPageProperty.marginWidth.toFloat() + mPageProperty.visibleWidth,
                            0f
                        )
                        paragraphEndRect = RectF(
                            0f,
                            0f,
                            mPageProperty.marginWidth.toFloat() + mPageProperty.visibleWidth,
                            0f
                        )
                        // Holds only paragraphs that ended on the page being built, which are the
                        // ones pageIntercept may need to re-key.
                        tempParagraphData.clear()
                        // New page height, minus any height still owed to the previous paragraph's
                        // end interceptor (asked for only if it overflowed). mLineInterval -
                        // mParagraphSize cancels the gap already taken when the paragraph ended.
                        // With 1600 visible, nothing owed, a gap of 20 and an interval of 10,
                        // startY becomes 1590.
                        startY = fullHeight - parseParagraphFinishIntercept(
                            chapter,
                            paragraphIndex - 1,
                            fullHeight,
                            linesList,
                            allParagraphData,
                            true
                        ) - mReadConfig.mParagraphSize + mReadConfig.mLineInterval
                        paragraphText = ""
                        wordCount = 0
                        byteLengthFromStart = 0
                        paragraphStart = null
                        addParagraphName = 0
                        paragraphLineCount = 0
                        continue
                    }
                    // breakText returns how many leading characters fit in visibleWidth.
                    var lineSize: Int = if (paragraphIsTitle) {
                        headerComponent.titlePaint.breakText( paragraph, true,
                            mPageProperty.visibleWidth.toFloat(), null )
                    } else {
                        lineComponent.textPaint.breakText( paragraph, true, mPageProperty.visibleWidth.toFloat(), null)
                    }
                    // Western lines are cut back to just after the last whitespace, so words stay
                    // whole. In "hello world" with 9 fitting characters, the space at index 5
                    // gives lineSize 6 ("hello "). With no whitespace the cut stays where it was.
                    if (isWestern && lineSize < paragraph.length) {
                        for (index in lineSize - 1 downTo 0) {
                            if (paragraph[index].isWhitespace()) {
                                lineSize = index + 1
                                break
                            }
                        }
                    }
                    val line = paragraph.substring(0, lineSize)
                    // Turns the remaining height into a y coordinate from the top. With
                    // screenHeight 2000, marginHeight 120, no bottom space and startY 1500 after
                    // taking the text height, y is 380.
                    val lineHeight = (mPageProperty.screenHeight - mPageProperty.marginHeight
                            - startY - mPageProperty.bottomMarginSpace)
                        .toFloat()

                    // A piece made only of the newline appended above is not drawn, but it is
                    // still removed from paragraph below.
                    if (line != "\n") {
                        val lineData =
                            LineData(DataPosition(mPageProperty.marginWidth.toFloat(), lineHeight), line)

                        val charList = ArrayList<CharData>()
                        // Widths are always measured with the body paint, title lines included.
                        line.toCharArray().forEach {
                            //算单个字符的长度
                            val wordWidth = lineComponent.textPaint.measureText(it.toString())
                            CharData(it, wordWidth, wordIndex).apply {
                                // A character gets a word's data when wordIndex lies in a range
                                // [start, end], ends included. A later item in wordList overrides
                                // an earlier one.
                                wordList?.forEach { item ->
                                    item.positions.forEach { pair ->
                                        val start = pair.first
                                        val end = pair.second
                                        if (start <= wordIndex && end >= wordIndex) this.wordData =
                                            item
                                    }
                                }
                                charList.add(this)
                            }
                            wordIndex++
                        }

                        lineData.charsData = charList
                        //是否当前行为标题行
                        if (paragraphIsTitle) {
                            headerTextLines += lineData
                            startY -= mReadConfig.mTitleInterval
                        } else {
                            // Only Western text counts words, by splitting on whitespace, so other
                            // text keeps a wordLength of 0.
                            if (isWestern) wordCount += line.trim()
                                .split(Regex("\\s+"))
                                .filter { it.isNotBlank() }.size
                            byteLengthFromStart += line.length
                            linesList += lineData
                            startY -= mReadConfig.mLineInterval
                        }
                        // The interceptor may take extra height after this line, for example for
                        // inserted content, and that height comes off the remaining space.
                        startY -= lineIntercept(chapter, pages, startY, linesList, false)
                        // The paragraph's start is set only by its first line on each page,
                        // because paragraphStart is nulled at every page break.
                        if (paragraphStart == null) {
                            paragraphStartRect = if (paragraphIsTitle)
                                headerComponent.getLineStartRect(headerTextLines)
                            else
                                lineComponent.getLineStartRect(lineData, line, lineHeight)
                            paragraphStart = PointF(
                                mPageProperty.marginWidth.toFloat(),
                                paragraphStartRect?.top ?: lineHeight
                            )
                        }
                        if (paragraphIsTitle)
                            headerComponent.getBottomRectF(headerTextLines, paragraphEndRect)
                        else lineComponent.getBottomRectF(
                            lineData,
                            line,
                            lineHeight,
                            paragraphEndRect
                        )
                        paragraphEnd.y = paragraphEndRect.bottom
                        paragraphText += paragraph.substring(0, lineSize)
                        paragraphLineCount += 1
                    }
                    paragraph = paragraph.substring(lineSize)
                }
            }
        } catch (e: Exception) {
            // Logged and rethrown, so dealLoadPageList can set STATUS_ERROR. The reader is still
            // closed by finally.
            e.printStackTrace()
            throw e
        } finally {
            try {
                br.close()
            } catch (e: Exception) {
            }
        }
        return kotlin.Pair(pages, allParagraphData)
    }

    /**
     * Builds the last page of a chapter. Only this page records availableHeight, the unused space
     * left at the end. It runs no opening-page check; checkPageIndexFromPages does that
     * afterwards.
     */
    private fun appendPage(startY: Int,
                           pages: MutableList<PageData>,
                           linesList: List<ContentData>,
                           title: String?, chapter: ChapterData,
                           headerTextLines: ArrayList<LineData>,
                           wordCount: Int, byteLength: Int,
                           byteLengthFromRealCutStart: Int) {
        val page = PageData()
        page.position = pages.size
        page.title = title ?: ""
        page.lines = ArrayList(linesList)
        page.titleLines = ArrayList(headerTextLines)
        page.chapterId = chapter.chapterId
        page.wordLength = wordCount
        page.byteLength = byteLength
        page.byteLengthFromStart = byteLengthFromRealCutStart
        page.availableHeight = startY
        pages.add(page)
    }

    /**
     * Scans all pages, including pages inserted by interceptors, for the first range holding
     * openPageByteLength. Int.MAX_VALUE selects the last page. For example, with ranges 1–500 and
     * 501–980, offset 600 gives page 1, and Int.MAX_VALUE gives page 1 too.
     */
    private fun checkPageIndexFromPages(pages: List<PageData>) {
        val newStart = ReadPageManager.openPageByteLength
        pages.forEachIndexed { index, it ->
            if (newStart >= it.byteLengthFromStart && newStart < it.byteLength + it.byteLengthFromStart && pageIndex == -1) {
                pageIndex = it.position
            } else if (index == pages.size - 1 && pageIndex == -1 && newStart == Int.MAX_VALUE) {
                pageIndex = it.position
            }
        }
        if (newStart == Int.MAX_VALUE && pageIndex == -1) {
            pageIndex = pages.size - 1
        }
    }

    /**
     * True when a collected run already starts with the same wordData as the pending run, meaning
     * the word is already shown on this page. lightRepeat turns the check off.
     */
    private fun checkWordRepeat(list: List<List<CharData>>, cache: List<CharData>): Boolean {
        if (lightRepeat) return false
        if (cache.isNotEmpty()) list.forEach {
            if (it.isNotEmpty() && it[0].wordData == cache[0].wordData) return true
        }
        return false
    }

    /**
     * Picks an adType for the interceptor. It is 0 when exactly one content item is on the page.
     * It is 1 once per page when startY minus half the visible height falls below lineLimit, and 2
     * once per page when startY minus pageAdHeight falls below it. Otherwise it is -1. With
     * mParagraphSize 20 and mTextSize 40, lineLimit is 80; with visibleHeight 1600 and startY 870,
     * 70 < 80 gives type 1. The height returned is 0 without an interceptor.
     */
    private fun lineIntercept(
        currentChapterId: ChapterData,
        pages: MutableList<PageData>, currenStartY: Int,
        linelist: ArrayList<ContentData>, isParagraphFinish: Boolean
    ): Int {
        return mPageParseInterceptor?.let {
            val lineLimit = mReadConfig.mParagraphSize * 2 + mReadConfig.mTextSize
            val pageReaderAdHeight = it.pageAdHeight()
            val adType = if (linelist.size == 1) 0
            else if (currenStartY - mPageProperty.visibleHeight / 2 < lineLimit && !hasMiddle) 1.apply {
                hasMiddle = true
            } else if (currenStartY - pageReaderAdHeight < lineLimit && !hasBottom) 2.apply {
                hasBottom = true
            } else -1
            it.lineIntercept(
                currentChapterId, pages.size,
                currenStartY, linelist, isParagraphFinish, adType
            )
        } ?: 0
    }

    /**
     * 分页拦截，插入页面后调整段落所在的页码
     */
    private fun pageIntercept(
        currentChapterId: ChapterData,
        pages: MutableList<PageData>, paragraphData: List<ParagraphData>?
    ) {
        val oldSize = pages.size
        // Pages from the interceptor go after the pages already built. Each copies the
        // byteLengthFromStart of the current last page, so offset searches never land inside it on
        // its own.
        mPageParseInterceptor?.intercept(currentChapterId, pages)?.forEach {
            if (pages.size > 0) it.byteLengthFromStart = pages[pages.lastIndex].byteLengthFromStart
            pages.add(it)
        }
        adjustParagraphAfterInsertNewPage(oldSize, pages.size, paragraphData)
    }

    /**
     * For each paragraph that ended on the page being built, moves its last info entry, in the
     * map's iteration order, to key newSize. For example, if oldSize is 3 and one page is
     * inserted, key 3 becomes 4, the index that page will have when added.
     */
    private fun adjustParagraphAfterInsertNewPage(
        oldSize: Int, newSize: Int,
        paragraphData: List<ParagraphData>?
    ) {
        if (oldSize != newSize && paragraphData != null) {
            for (paragraph in paragraphData) {
                val key = paragraph.info.keys.lastOrNull()
                if (key != null) {
                    val pageParagraph = paragraph.info.remove(key)
                    if (pageParagraph != null) {
                        pageParagraph.pageIndex = newSize
                        paragraph.info[newSize] = pageParagraph
                    }
                }
            }
        }
    }

    /**
     * 段落解析结束，拦截器回调
     * */
    private fun paragraphIntercept(
        currentChapterId: ChapterData,
        pages: MutableList<PageData>, paragraphData: List<ParagraphData>
    ) {
        // Runs once per chapter, after the last page, with every paragraph of the chapter.
        mParagraphParseInterceptor?.paragraphIntercept(currentChapterId, pages, paragraphData)
    }

    /**
     * 段落结束拦截，返回需要占用的高度
     * */
    private fun parseParagraphFinishIntercept(
        currentChapterId: ChapterData,
        paragraphIndex: Int, currenStartY: Int, linelist: ArrayList<ContentData>,
        paragraphData: List<ParagraphData>, isSubParagraphFinish: Boolean = false
    ): Int {
        if ((!isSubParagraphFinish) || (isSubParagraphFinish && hasNoShowComponent)) {
            if (isSubParagraphFinish && hasNoShowComponent) hasNoShowComponent = false
            return mParagraphParseInterceptor?.paragraphFinishIntercept(
                currentChapterId,
                paragraphIndex,
                currenStartY,
                linelist,
                paragraphData
            )?.let {
                if (it > currenStartY) {
                    hasNoShowComponent = true
                    currenStartY
                } else it
            } ?: 0
        }
        return 0
    }

    /**
     * Finds case-sensitive matches of the word in the paragraph. Each match adds one to showCount,
     * and the search stops once showCount reaches repeat (-1 means no limit). If showCount already
     * equals repeat, nothing is returned. Ranges are inclusive, and ranges that overlap
     * usedPositions are dropped, though they were still counted. For example, "ab" in "abxab"
     * gives (0,1) and (3,4).
     */
    private fun getWordAllPositions(
        item: WordData,
        oldParagraph: String,
        usedPositions: List<Pair<Int, Int>>
    ): ArrayList<Pair<Int, Int>> {
        val poses = arrayListOf<Pair<Int, Int>>()
        val matchStarts = arrayListOf<Int>()
        val wordLen = item.word.length
        var startOffs = 0
        if (item.showCount == item.repeat) return poses
        startOffs = oldParagraph.indexOf(item.word, startOffs, false)
        while (startOffs > -1) {
            matchStarts.add(startOffs)
            item.showCount++
            if (item.repeat != -1 && item.showCount >= item.repeat) break
            startOffs = oldParagraph.indexOf(item.word, startOffs + wordLen, false)
        }

        matchStarts.forEach {
            val pair = Pair(it, it + wordLen - 1)
            var isConflit = false
            usedPositions.forEach { used ->
                if (pair.second >= used.first && pair.first <= used.second) {
                    isConflit = true
                    return@forEach
                }
            }
            if (!isConflit) poses += pair
        }
        return poses
    }

    /**
     * Three accessors expose the same flag. The JvmName keeps the property setter from clashing
     * with setChapterListPrepare on the JVM.
     */
    protected fun isChapterListPrepare(): Boolean = isChapterListPrepare

    protected var chapterListPrepare: Boolean
        get() = isChapterListPrepare
        @JvmName("putChapterListPrepare") set(value) {
            isChapterListPrepare = value
        }

    protected fun setChapterListPrepare(chapterListPrepare: Boolean) {
        isChapterListPrepare = chapterListPrepare
    }

    /**
     * A theme change reapplies the page mode, drops the cached neighbour chapters and redraws the
     * current page without laying it out again.
     */
    var readTheme: ReadTheme
        get() = mReadTheme
        set(fromTheme) {
        mReadTheme = fromTheme
        mReaderView.setPageMode(fromTheme.mPageMode)
        mPrePageList = null
        mNextPageList = null
        mPrePageParagraphData = null
        mNextPageParagraphData = null
        headerComponent.setReadTheme(mReadTheme)
        footerComponent.setReadTheme(mReadTheme)
        lineComponent.setReadTheme(mReadTheme)
        imageComponent.setReadTheme(mReadTheme)
        paragraphComponent.setReadTheme(mReadTheme)
        mReaderView.drawCurPage(false)
    }

    /**
     * Ignored while a page-turn animation runs. The current chapter is laid out again only when it
     * has finished loading. resetPositions is passed as isToast, so it controls the chapter
     * callbacks. The current page index is clamped to the new list, and mCurPage is replaced by
     * the page at that index.
     */
    fun setReadConfig(config: ReadConfig, resetPositions: Boolean = true) {
        //正在执行翻页效果时不处理
        if (mReaderView.isRunning) return
        mReadConfig = config
        mPrePageList = null
        mNextPageList = null
        mPrePageParagraphData = null
        mNextPageParagraphData = null
        headerComponent.setReadConfig(mReadConfig)
        footerComponent.setReadConfig(mReadConfig)
        lineComponent.setReadConfig(mReadConfig)
        imageComponent.setReadConfig(mReadConfig)
        paragraphComponent.setReadConfig(mReadConfig)
        try {
            if (isChapterListPrepare && mStatus === PageStatus.STATUS_FINISH) {
                dealLoadPageList(mCurChapterPos, resetPositions)
                if (mCurPage != null && mCurPageList != null) {
                    if (mCurPage!!.position >= mCurPageList!!.size) {
                        mCurPage!!.position = mCurPageList!!.size - 1
                    }
                    mCurPage = mCurPageList!![mCurPage!!.position]
                }
                mReaderView.drawCurPage(true)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Updates the language flag, config and paints only. The text is not laid out again until
     * something reloads the chapter.
     */
    fun setReadLanguage(isWestern: Boolean) {
        this.isWestern = isWestern
        mReadConfig.setLanguage(isWestern)
        lineComponent.setReadLanguage(isWestern)
        headerComponent.setReadConfig(mReadConfig)
        footerComponent.setReadConfig(mReadConfig)
        lineComponent.setReadConfig(mReadConfig)
        imageComponent.setReadConfig(mReadConfig)
        paragraphComponent.setReadConfig(mReadConfig)
        initPaint()
    }

    /**
     * Needs the view size. It rebuilds the geometry, pushes it to every component, and drops the
     * neighbour caches and any preload. pageIndex returns to -1 so that a new layout finds the
     * page holding the saved offset, with page 0 as the fallback. If no chapter is open yet, it
     * opens one unless isFirstOpen is set.
     */
    fun prepareDisplay(w: Int, h: Int) {
        screenWidth = w
        screenHeight = h
        mPageProperty = PageProperty(
            h, w, Utils.dp2Px(mContext, DEFAULT_MARGIN_HEIGHT),
            Utils.dp2Px(mContext, DEFAULT_TIP_MARGIN_HEIGHT),
            Utils.dp2Px(mContext, DEFAULT_MARGIN_WIDTH),
            topMarginSpace, bottomMarginSpace
        )
        headerComponent.setPageProperty(mPageProperty)
        footerComponent.setPageProperty(mPageProperty)
        imageComponent.setPageProperty(mPageProperty)
        lineComponent.setPageProperty(mPageProperty)
        paragraphComponent.setPageProperty(mPageProperty)
        mBgRect = RectF(0f, 0f, w.toFloat(), h.toFloat())
        mPrePageList = null
        mNextPageList = null
        mPrePageParagraphData = null
        mNextPageParagraphData = null
        cancelPreLoadNextChapter()
        pageIndex = -1
        mReaderView.setPageMode(mReadTheme.mPageMode)
        if (isChapterOpen) {
            if (mStatus === PageStatus.STATUS_FINISH) {
                dealLoadPageList(mCurChapterPos)
                if (pageIndex < 0) pageIndex = 0
                if (mCurPageList != null) {
                    mCurPage = getCurPage(pageIndex)
                }
            }
            mReaderView.drawCurPage(false)
        } else {
            mReaderView.drawCurPage(false)
            if (!isFirstOpen) openChapter()
        }
    }

    /**
     * 是否绘制页眉标题
     */
    open fun needDrawHeader(page: PageData): Boolean {
        return true
    }

    fun drawPage(bitmap: Bitmap?, isUpdate: Boolean) = drawPage(bitmap, isUpdate, true)

    /**
     * Paints the background image or colour first. A page that is not finished shows the header
     * and the centred status text. A finished page is painted in layers: selection highlight,
     * header, footer, text lines, ViewData, then images, so that images cover text. With a null
     * bitmap the Canvas has no target.
     */
    fun drawPage(bitmap: Bitmap?, isUpdate: Boolean, hasImage: Boolean) {
        mHasImage = hasImage
        val canvas = if (bitmap != null) Canvas(bitmap) else Canvas()
        mReadTheme.mPageBg?.let { canvas.drawBitmap(it, null, mBgRect, null) } ?:kotlin.run {
            canvas.drawColor(mReadTheme.mBgColor)
        }
        if (mStatus != PageStatus.STATUS_FINISH) {
            val tip = getPageStatusText(mStatus)
            if (mCurChapterPos > -1 && mChapterList.isNotEmpty() && mChapterList.size > mCurChapterPos) {
                headerComponent.setChapterTitle(mChapterList[mCurChapterPos].chapterTitle)
                headerComponent.setChapterLines(null)
                headerComponent.onDraw(canvas)
            }
            drawCenter(tip, canvas)
        } else {
            val currentPage = mCurPage
            if (currentPage != null) {
                mReaderView.cleanAdView()
                drawSelectionParagraph(currentPage, canvas)
                headerComponent.setChapterTitle(
                    currentPage.title,
                    needDrawHeader(currentPage)
                )
                headerComponent.setChapterLines(currentPage.titleLines)
                headerComponent.onDraw(canvas)
                footerComponent.setBattery(mBatteryLevel)
                //页码
                var curPageIndex = currentPage.position + 1
                //总页数
                var pageCount = mCurPageList?.size ?: 1

                // Both page numbers drop by one for chapterId 1. For example, position 2 of 10
                // pages shows "2/9".
                if (currentPage.chapterId == 1) {
                    curPageIndex--
                    pageCount--
                }
                footerComponent.setPercent("$curPageIndex/$pageCount")
                footerComponent.onDraw(canvas)

                val imgList = arrayListOf<ImageData>()
                currentPage.lines?.forEach {
                    it.pageIndex = currentPage.position
                    if (it is LineData) {
                        lineComponent.setLineContent(it)
                        lineComponent.setX(it.position.x)
                        lineComponent.setY(it.position.y)
                        lineComponent.onDraw(canvas)
                    } else if (it is ImageData && hasImage) {
                        imgList.add(it)
                    } else if (it is ViewData && hasImage) {
                        currentPage.hasImage = true
                        if (it.bitmap?.get() != null && !it.bitmap!!.get()!!.isRecycled)
                            imageComponent.drawWithBitmap(canvas, it.bitmap!!.get())
                        else mReaderView.drawView(bitmap, it)
                    }
                }
                imgList.forEach {
                    imageComponent.setX(it.position.x)
                    imageComponent.setY(it.position.y)
                    // Without a loaded bitmap, the image is drawn from the bitmap the view returns
                    // for this image and page.
                    if (it.bitmap?.get() != null) {
                        imageComponent.drawWithBitmap(canvas, it, it.bitmap!!.get())
                        it.isDrawed = true
                    } else imageComponent.drawWithBitmap(
                        canvas,
                        it,
                        mReaderView.getCacheBitmap(it, currentPage)
                    )
                }

                // When some highlights were removed, the page is painted again in full. Their
                // characters no longer carry wordData, so the second pass finds none to remove and
                // stops. drawPageCompleted and invalidate run once for each pass.
                if (findLinkableData(currentPage))//是否进行二次绘制
                    drawPage(bitmap, isUpdate, hasImage)
                else
                    mPageChangeListener?.onMarkerChange(currentPage.linkableWord)

                mParagraphParseInterceptor?.drawPageCompleted(currentPage)
            }
        }
        mReaderView.invalidate()
    }

    /**
     * Only paragraphs with a selection that have a part on this page are passed to the component.
     * Each part first gets its paragraph's selectionMode, and the highlight is painted before the
     * text.
     */
    private fun drawSelectionParagraph(data: PageData, canvas: Canvas) {
        val paragraphs = getCurrentParagraphs() ?: return
        paragraphComponent.curParagraphs = (paragraphs.filter { it.selection != null }.mapNotNull {
            it.info[data.position]?.apply { this.selectionMode = it.selectionMode }
        }.toList())
        paragraphComponent.onDraw(canvas)
    }

    /**
     * Groups neighbouring characters that share a wordData into runs, across lines. Runs beyond
     * lightWords, or repeated ones, lose their wordData for good and set the returned flag. A run
     * still open at the page's end is added without that check. With a limit of 3 and runs A, B,
     * A, C, D, where D is followed by plain text, the second A and D are cleared. Each kept run
     * becomes a LinkableData with one rect per character; a null corner position throws.
     */
    private fun findLinkableData(data: PageData): Boolean {
        var hasMulti = false
        val cacheWords = arrayListOf<CharData>()
        val allLinkablePairs = arrayListOf<List<CharData>>()
        val linkArr = arrayListOf<LinkableData>()
        data.lines?.forEach {
            if (it is LineData) {
                it.charsData?.let { words ->
                    words.forEach { currChar ->
                        val hasWord = (currChar.wordData != null)
                        val differWord = hasWord && cacheWords.isNotEmpty() &&
                                cacheWords.last().wordData != currChar.wordData
                        if ((!hasWord && cacheWords.isNotEmpty()) || differWord) {
                            if (allLinkablePairs.size < lightWords) {
                                if (!checkWordRepeat(allLinkablePairs, cacheWords))
                                    allLinkablePairs += arrayListOf<CharData>().apply {
                                        addAll(cacheWords)
                                    }
                                else {
                                    cacheWords.forEach { it.wordData = null }
                                    hasMulti = true
                                }
                            } else {
                                cacheWords.forEach {
                                    it.wordData = null
                                }
                                hasMulti = true
                            }
                            cacheWords.clear()
                        }
                        if (hasWord) cacheWords += currChar
                    }
                }
            }
        }
        if (cacheWords.isNotEmpty()) allLinkablePairs += arrayListOf<CharData>().apply {
            addAll(cacheWords)
        }

        allLinkablePairs.forEach { list ->
            val linkData = LinkableData()
            linkData.wordData = list.first().wordData
            linkData.words = list.first().wordData?.word
            list.forEach {
                linkData.areas.add(
                    RectF(
                        it.topLeftPosition!!.x.toFloat(), it.topLeftPosition!!.y.toFloat(),
                        it.bottomRightPosition!!.x.toFloat(), it.bottomRightPosition!!.y.toFloat()
                    )
                )
            }
            linkArr += linkData
        }
        data.linkableWord = linkArr
        return hasMulti
    }

    /**
     * Also tells the listener the new index as a side effect. Returns null at the chapter's last
     * page or when there is no current page.
     */
    val nextPage: PageData? get() {
        val page = mCurPage ?: return null
        val nextIndex = page.position + 1
        if (nextIndex >= 0 && nextIndex < (mCurPageList?.size ?: 0)) {
            mPageChangeListener?.onPageChange(nextIndex)
            return mCurPageList!![nextIndex]
        }
        return null
    }

    val prevPage: PageData? get() {
        val page = mCurPage
        val pos = page?.position?.minus(1) ?: -1
        if (pos >= 0 && pos < (mCurPageList?.size ?: 0)) {
            mPageChangeListener?.onPageChange(pos)
            return mCurPageList!![pos]
        }
        return null
    }

    /**
     * A position out of range falls back to the last page, or null if there are no pages. The
     * listener still gets the position that was requested.
     */
    private fun getCurPage(position: Int): PageData? {
        mPageChangeListener?.onPageChange(position)
        val curPages = mCurPageList
        val pageList = curPages ?: arrayListOf()
        return if (position >= 0 && position < pageList.size) pageList[position] else if (pageList.size > 0) pageList[pageList.size - 1] else null
    }

    abstract fun getPageStatusText(status: PageStatus): String

    private fun hasPrevChapter(): Boolean = mCurChapterPos - 1 >= 0

    protected fun hasNextChapter(): Boolean = mCurChapterPos + 1 < mChapterList.size

    /**
     * The index moves before loading. The current chapter becomes the next cache, and the previous
     * cache is reused only if its first page's chapterId matches; otherwise the chapter is parsed.
     * Returns whether a page list exists afterwards.
     */
    open fun parsePrevChapter(): Boolean {
        val prevChapter = --mCurChapterPos
        mLastChapterPos = prevChapter + 1
        mNextPageList = mCurPageList
        mNextPageParagraphData = mCurPageParagraphData
        if (mPrePageList != null) {
            val chapterId = (mChapterList[prevChapter]).chapterId
            if (chapterId == mPrePageList!![0].chapterId) {
                mCurPageList = mPrePageList
                mPrePageList = null
                mCurPageParagraphData = mPrePageParagraphData
                mPrePageParagraphData = null
                chapterChangeCallback()
            } else {
                dealLoadPageList(prevChapter)
            }
        } else {
            dealLoadPageList(prevChapter)
        }
        return mCurPageList != null
    }

    /**
     * Mirrors parsePrevChapter in the other direction, and then starts preLoadNextChapter for the
     * new neighbour.
     */
    open fun parseNextChapter(): Boolean {
        val nextChapter = ++mCurChapterPos
        mLastChapterPos = nextChapter - 1
        mPrePageList = mCurPageList
        mPrePageParagraphData = mCurPageParagraphData
        if (mNextPageList != null) {
            val chapterId = (mChapterList[nextChapter]).chapterId
            val firstNextPage = mNextPageList?.firstOrNull()
            if (firstNextPage != null && chapterId == firstNextPage.chapterId) {
                mCurPageList = mNextPageList
                mNextPageList = null
                mCurPageParagraphData = mNextPageParagraphData
                mNextPageParagraphData = null
                chapterChangeCallback()
            } else {
                dealLoadPageList(nextChapter)
            }
        } else {
            dealLoadPageList(nextChapter)
        }
        preLoadNextChapter()
        return mCurPageList != null
    }

    open fun parseCurChapter(): Boolean {
        dealLoadPageList(mCurChapterPos)
        preLoadNextChapter()
        return mCurPageList != null
    }

    protected abstract fun hasChapterData(chapter: ChapterData): Boolean

    /**
     * An exception from the reader is caught in dealLoadPageList and becomes STATUS_ERROR.
     */
    @Throws(Exception::class)
    protected abstract fun getChapterReader(chapter: ChapterData): BufferedReader

    /**
     * Called after every forward chapter parse and after parseCurChapter.
     */
    protected abstract fun preLoadNextChapter()

    /**
     * Called before the next-chapter cache is cleared, in prepareDisplay and skipToChapter.
     */
    protected abstract fun cancelPreLoadNextChapter()

    abstract fun refreshChapterList()

    /**
     * Turns within the chapter when possible. Otherwise it moves to the next chapter's first page.
     * If that chapter has no pages, a blank PageData is shown and the status decides what drawPage
     * paints. mCancelPage is saved first so pageCancel can restore it.
     */
    fun next(): Boolean {
        if (!canTurnPage()) return false
        if (mStatus === PageStatus.STATUS_FINISH) {
            val nextPage = this.nextPage
            if (nextPage != null) {
                mCancelPage = mCurPage
                mCurPage = nextPage
                mReaderView.drawNextPage()
                isGoNextPage = true
                return true
            }
        }
        if (!hasNextChapter()) return false
        mCancelPage = mCurPage
        if (parseNextChapter()) {
            if (mCurPageList != null && mCurPageList!!.isNotEmpty()) {
                mCurPage = mCurPageList!![0]
                isGoNextPage = true
                mReaderView.drawNextPage()
                return true
            }
        }
        mCurPage = PageData()
        isGoNextPage = true
        mReaderView.drawNextPage()
        return true
    }

    /**
     * Moving back across a chapter lands on the previous chapter's last page, not its first.
     */
    fun prev(): Boolean {
        if (!canTurnPage()) return false
        if (mStatus === PageStatus.STATUS_FINISH) {
            val prevPage = this.prevPage
            if (prevPage != null) {
                mCancelPage = mCurPage
                mCurPage = prevPage
                isGoNextPage = false
                mReaderView.drawNextPage()
                return true
            }
        }
        if (!hasPrevChapter()) return false
        mCancelPage = mCurPage
        mCurPage = if (parsePrevChapter()) getPrevLastPage() else PageData()
        isGoNextPage = false
        mReaderView.drawNextPage()
        return true
    }

    /**
     * 章节变更回调
     */
    private fun chapterChangeCallback(isGoNextPage: Boolean = true) {
        //当前章节变更回调
        mPageChangeListener?.onChapterChange(mCurChapterPos.toLong())
        //当前章节的总页数
        mPageChangeListener?.onPageCountChange(if (mCurPageList != null) mCurPageList!!.size else 0)
    }

    fun getCurPage(): PageData? = mCurPage

    val curPage: PageData?
        @JvmName("curPageValue") get() = mCurPage

    fun getPageIndex(): Int = pageIndex

    /**
     * Returns the last page of the current list, which after parsePrevChapter belongs to the
     * chapter just entered. mCurPageList must not be null.
     */
    fun getPrevLastPage(): PageData? {
        val page = mCurPageList!!.size - 1
        if (page >= 0 && page < (mCurPageList?.size ?: 0)) {
            mPageChangeListener?.onPageChange(page)
            return mCurPageList!![page]
        }
        return null
    }

    /**
     * Blocks turns until the chapter list is ready and while the status is STATUS_PARING. An error
     * status is changed to loading, so the turn tries to load again.
     */
    private fun canTurnPage(): Boolean {
        if (!isChapterListPrepare) return false
        when (mStatus) {
            PageStatus.STATUS_PARING -> return false
            PageStatus.STATUS_ERROR -> mStatus = PageStatus.STATUS_LOADING
            else -> {}
        }
        return true
    }

    private fun cancelPreChapter() {
        // Swaps the current and last chapter indexes in one step: also saves the old value before
        // the assignment. The lists then rotate forward so the next cache becomes current.
        mCurChapterPos = mLastChapterPos.also { mLastChapterPos = mCurChapterPos }
        mPrePageList = mCurPageList
        mCurPageList = mNextPageList
        mNextPageList = null
        mPrePageParagraphData = mCurPageParagraphData
        mCurPageParagraphData = mNextPageParagraphData
        mNextPageParagraphData = null
        chapterChangeCallback()
        mCurPage = getCurPage(0)
        mCancelPage = null
    }

    private fun cancelNextChapter() {
        // The same swap, but the lists rotate backward and the previous chapter's last page is
        // shown.
        mCurChapterPos = mLastChapterPos.also { mLastChapterPos = mCurChapterPos }
        mNextPageList = mCurPageList
        mCurPageList = mPrePageList
        mPrePageList = null
        mNextPageParagraphData = mCurPageParagraphData
        mCurPageParagraphData = mPrePageParagraphData
        mPrePageParagraphData = null
        chapterChangeCallback()
        mCurPage = getPrevLastPage()
        mCancelPage = null
    }


    fun getPrevPageList(): List<PageData>? = mPrePageList

    fun getNextPageList(): List<PageData>? = mNextPageList

    fun getCurPageList(): List<PageData>? = mCurPageList

    val curPageList: List<PageData>?
        @JvmName("curPageListValue") get() = mCurPageList


    /**
     * readProperty and pageProperty return the same object.
     */
    val readProperty: PageProperty get() = mPageProperty

    val pageProperty: PageProperty get() = mPageProperty

    /**
     * Unlike prev, this opens the first page of the previous chapter and redraws at once, with no
     * turn animation.
     */
    fun skipPreChapter(): Boolean {
        if (!hasPrevChapter()) return false
        mCurPage = if (parsePrevChapter()) getCurPage(0) else PageData()
        mReaderView.drawCurPage(true)
        return true
    }

    fun skipNextChapter(): Boolean {
        if (!hasNextChapter()) return false
        mCurPage = if (parseNextChapter()) getCurPage(0) else PageData()
        mReaderView.drawCurPage(true)
        return true
    }

    fun skipToPrePage(): Boolean = mReaderView.autoPrevPage()

    fun skipToNextPage(): Boolean = mReaderView.autoNextPage()

    /**
     * Drops both neighbour caches and any preload, then opens the chapter at index pos. Once a
     * chapter has been opened, openChapter shows page 0.
     */
    fun skipToChapter(pos: Int) {
        mCurChapterPos = pos
        mPrePageList = null
        mPrePageParagraphData = null
        cancelPreLoadNextChapter()
        mNextPageList = null
        mNextPageParagraphData = null
        openChapter()
    }

    /**
     * Undoes a turn that did not complete. mCurPage must not be null. If the turn went forward
     * into a new chapter, now on its first page, the lists rotate back or the previous chapter is
     * parsed. If it went back into the previous chapter's last page, they rotate forward. Any
     * other turn just restores mCancelPage.
     */
    fun pageCancel() {
        if (mCurPage!!.position == 0 && mCurChapterPos > mLastChapterPos) {
            if (mPrePageList != null) {
                cancelNextChapter()
            } else {
                if (parsePrevChapter())
                    mCurPage = getPrevLastPage()
                else mCurPage = PageData()
            }
        } else {
            if (mCurPageList != null && (mCurPage!!.position != mCurPageList!!.size - 1
                        || mCurChapterPos >= mLastChapterPos || isGoNextPage)
            ) {
                mCurPage = mCancelPage
                return
            }
            if (mNextPageList != null) cancelPreChapter()
            else {
                if (parseNextChapter()) if (mCurPageList != null && mCurPageList!!.isNotEmpty()) {
                    mCurPage = mCurPageList!![0]
                    return
                }
                mCurPage = PageData()
            }
        }
    }

    fun setFirstOpen(isOpen: Boolean) {
        this.isFirstOpen = isOpen
    }

    fun isFirstOpen(): Boolean = isFirstOpen

    fun setFullNoRefresh(fullNoRefresh: Boolean) {
        this.mFullNoRefresh = fullNoRefresh
    }

    fun setLightWordsCount(count: Int) {
        lightWords = count
    }

    fun setLightRepeat(repeat: Boolean) {
        lightRepeat = repeat
    }

    fun isListenMode(): Boolean = isListenMode

    private fun initReaderView() {
        mReaderView.setBookFactory(this)
        mReaderView.setPageMode(mReadTheme.mPageMode)
        mReaderView.setBgColor(mReadTheme.mBgColor)
    }

    /**
     * Affects only paragraphs with a part on the current page. A paragraph whose last mode is
     * removed also loses its selection.
     */
    fun disableSelectedParagraph(mode: Int) {
        //清除当前页段落的指定选中模式
        val data = getCurrentParagraphs() ?: return
        data.forEach { paragraphData ->
            if (SelectedMode.hasMode(paragraphData.selectionMode, mode)) {
                paragraphData.selectionMode =
                    SelectedMode.removeMode(paragraphData.selectionMode, mode)
                if (paragraphData.selectionMode == 0) paragraphData.selection = null
            }
        }
    }

    /**
     * Returns the first paragraph on the current page whose hit test accepts the point, or null
     * when there is no current page.
     */
    fun getPressedParagraph(x: Float, y: Float): ParagraphData? {
        val position = getCurPage()?.position ?: return null
        return getCurrentParagraphs()?.firstOrNull {
            ParagraphCommentConfig.isTouchDownInParagraph(
                it,
                position,
                x, y
            )
        }
    }

    /**
     * A paragraph belongs to the page when its info map has a key equal to the page's position.
     */
    fun getCurrentParagraphs(): List<ParagraphData>? {
        val currentPageIndex = getCurPage()?.position ?: return null
        val curList = mCurPageParagraphData ?: return null
        return curList.filter { it.info.containsKey(currentPageIndex) }.toList()
    }

    fun getCurChapterParagraphs(): List<ParagraphData>? = mCurPageParagraphData

    fun getPrevChapterParagraphs(): List<ParagraphData>? = mPrePageParagraphData

    fun getNextChapterParagraphs(): List<ParagraphData>? = mNextPageParagraphData

    /**
     * Clears the lists in place, so a caller still holding a list from getCurPageList sees it
     * empty. isChapterListPrepare becomes false, which stops canTurnPage.
     */
    open fun closeBook() {
        isChapterListPrepare = false
        isClose = true
        clearList(mChapterList)
        clearList(mCurPageList)
        clearList(mNextPageList)
        clearList(mCurPageParagraphData)
        clearList(mPrePageParagraphData)
        clearList(mNextPageParagraphData)
        mCurPageList = null
        mNextPageList = null
        mCurPage = null
    }

    private fun clearList(mCurPageList: MutableList<*>?) {
        mCurPageList?.clear()
    }

    /**
     * Finds the paragraph whose range [start, start + byteLength] holds play, ends included. For
     * example, a start of 120 and a length of 40 cover 120 to 160. A match with paragraphId 0
     * changes nothing. A redraw happens only when the highlight must move: no match, a selection
     * on another page, or mode 2 not yet set.
     */
    fun setAndDrawListenedParagraph(play: Int) {
        val chapterData = getCurChapterParagraphs() ?: return
        val page = getCurPage() ?: return
        val curParagraph = chapterData.firstOrNull {
            it.byteLengthFromStart <= play && (it.byteLengthFromStart + it.byteLength) >= play
        }
        if (curParagraph != null && curParagraph.paragraphId == 0) return

        if (curParagraph == null || curParagraph.selection != page.position || !SelectedMode.hasMode(
                curParagraph.selectionMode,
                2
            )
        ) {
            disableSelectedParagraph(2)
            curParagraph?.selection = page.position
            curParagraph?.apply {
                this.selectionMode =
                    SelectedMode.append(this.selectionMode, 2)
            }
            mReaderView.drawCurPage(false)
        }
    }

    /**
     * Does nothing until the view is prepared. A missing chapter list or an empty one is shown as
     * a status. The first open goes to pageIndex, which holds the restored reading position; later
     * opens go to page 0.
     */
    fun openChapter() {
        isFirstOpen = false
        if (!mReaderView.isPrepare) return
        if (!isChapterListPrepare) {
            mStatus = PageStatus.STATUS_LOADING
            mReaderView.drawCurPage(false)
            return
        }
        if (mChapterList.isEmpty()) {
            mStatus = PageStatus.STATUS_CATEGORY_EMPTY
            mReaderView.drawCurPage(false)
            return
        }
        if (parseCurChapter()) {
            if (!isChapterOpen) {
                if (pageIndex <= 0) pageIndex = 0
                mCurPage = getCurPage(pageIndex)
                mCancelPage = mCurPage
                isChapterOpen = true
            } else mCurPage = getCurPage(0)
        } else mCurPage = PageData()
        mReaderView.drawCurPage(true)
        mPageChangeListener?.onOpenChapter()
    }

    fun isParagraphCommentEnable(): Boolean = paragraphEnableDelegate?.isEnable() ?: false

    fun getParagraphEnableDelegate(): ParagraphControlDelegate? = paragraphEnableDelegate

    fun setParagraphEnableDelegate(py: ParagraphControlDelegate?) {
        paragraphEnableDelegate = py
    }

    /**
     * Read by openChapter only on the first open. A value of 0 or below is treated as the first
     * page.
     */
    fun setPageIndex(position: Int) {
        pageIndex = position
    }

    fun setListenMode(isOpen: Boolean) {
        isListenMode = isOpen
    }

    fun getLastChapterPos(): Int = mLastChapterPos

    val chapterPos: Int get() = mCurChapterPos

    fun getHasMiddle(): Boolean = hasMiddle

    fun getHasBottom(): Boolean = hasBottom

    fun setHasMiddle(hasMiddle: Boolean) {
        this.hasMiddle = hasMiddle
    }

    fun setHasBottom(hasBottom: Boolean) {
        this.hasBottom = hasBottom
    }

    /**
     * The level is stored at once, but the redraw is skipped while a turn animation runs, when
     * UpdateUtil.isFastClick(60000L) returns true, or on a full-screen page while mFullNoRefresh
     * is set.
     */
    fun updateBattery(level: Int) {
        mBatteryLevel = level
        footerComponent.setBattery(mBatteryLevel)
        val curPage = getCurPage()
        val useFullNoRefresh = curPage != null && mFullNoRefresh && curPage.fullScreen

        if (!mReaderView.isRunning && !UpdateUtil.isFastClick(60000L) && !useFullNoRefresh)
            if (mHasImage) mReaderView.drawCurPage(false)
            else mReaderView.drawCurPageNoImage(false)
    }

    fun updateTime() {
        val curPage = getCurPage()

        val useFullNoRefresh = curPage != null && mFullNoRefresh && curPage.fullScreen

        if (!mReaderView.isRunning && !UpdateUtil.isFastClick(60000L) && !useFullNoRefresh)
            if (mHasImage) mReaderView.drawCurPage(false)
            else mReaderView.drawCurPageNoImage(false)
    }

    /**
     * Same relayout as setReadConfig, but without a config change or chapter callbacks. Returns
     * false if the chapter is not finished or the reload throws.
     */
    fun reloadCurrentPage(): Boolean {
        try {
            if (isChapterListPrepare && mStatus === PageStatus.STATUS_FINISH) {
                dealLoadPageList(mCurChapterPos, false)
                if (mCurPage != null && mCurPageList != null) {
                    if (mCurPage!!.position >= mCurPageList!!.size) mCurPage!!.position =
                        mCurPageList!!.size - 1
                    mCurPage = mCurPageList!![mCurPage!!.position]
                }
                mReaderView.drawCurPage(true)
                return true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    val readConfig: ReadConfig get() = mReadConfig

    fun resetBitmap() {
        this.mReaderView.setPageMode(this.mReadTheme.mPageMode)
    }

    /**
     * Marks the chapter as failed and redraws. canTurnPage turns this status back into loading on
     * the next turn.
     */
    fun chapterError() {
        mStatus = PageStatus.STATUS_ERROR
        mReaderView.drawCurPage(false)
    }

    val pageStatus get() = mStatus

    /**
     * Rebuilds the geometry with the new bottom space and lays the chapter out again through
     * setReadConfig, which is skipped during an animation. Before prepareDisplay the stored screen
     * size is 0.
     */
    fun setBottomSpace(space: Int) {
        bottomMarginSpace = space
        mPageProperty = PageProperty(
            screenHeight, screenWidth,
            Utils.dp2Px(mContext, DEFAULT_MARGIN_HEIGHT),
            Utils.dp2Px(mContext, DEFAULT_TIP_MARGIN_HEIGHT),
            Utils.dp2Px(mContext, DEFAULT_MARGIN_WIDTH),
            topMarginSpace, bottomMarginSpace
        )
        mPageProperty.bottomMarginSpace = space
        headerComponent.setPageProperty(mPageProperty)
        footerComponent.setPageProperty(mPageProperty)
        imageComponent.setPageProperty(mPageProperty)
        lineComponent.setPageProperty(mPageProperty)
        paragraphComponent.setPageProperty(mPageProperty)
        setReadConfig(mReadConfig)
    }

    /**
     * Same as setBottomSpace, for the top space.
     */
    fun setTopSpace(space: Int) {
        topMarginSpace = space
        mPageProperty = PageProperty(
            screenHeight, screenWidth,
            Utils.dp2Px(mContext, DEFAULT_MARGIN_HEIGHT),
            Utils.dp2Px(mContext, DEFAULT_TIP_MARGIN_HEIGHT),
            Utils.dp2Px(mContext, DEFAULT_MARGIN_WIDTH),
            topMarginSpace, bottomMarginSpace
        )
        mPageProperty.topMarginSpace = space
        headerComponent.setPageProperty(mPageProperty)
        footerComponent.setPageProperty(mPageProperty)
        imageComponent.setPageProperty(mPageProperty)
        lineComponent.setPageProperty(mPageProperty)
        paragraphComponent.setPageProperty(mPageProperty)
        setReadConfig(mReadConfig)
    }

    var pageInterceptor: PageInterceptor?
        get() = mPageInterceptor
        set(interceptor) {
        mPageInterceptor = interceptor
    }

    var pageParseInterceptor: PageParseInterceptor?
        get() = mPageParseInterceptor
        set(interceptor) {
        mPageParseInterceptor = interceptor
    }

    val paragraphParseInterceptor: ParagraphParseInterceptor? get() = mParagraphParseInterceptor

    /** Sets the paragraph hooks of the pages (see ParagraphParseInterceptor). */
    fun setParagraphParseInterceptor(interceptor: ParagraphParseInterceptor?) {
        mParagraphParseInterceptor = interceptor
    }

    fun setPageChangeListener(listener: OnPageChangeListener) {
        mPageChangeListener = listener
    }

    /**
     * An index out of range shows the last page, through getCurPage.
     */
    fun skipToPage(pos: Int): Boolean {
        if (!isChapterListPrepare) return false
        mCurPage = getCurPage(pos)
        mReaderView.drawCurPage(false)
        return true
    }

    /**
     * Measures the view at exactly width by height, lays it out, and paints it over white into a
     * new ARGB_8888 bitmap. A zero width or height makes Bitmap.createBitmap throw
     * IllegalArgumentException.
     */
    fun createBitmap3(view: View, width: Int, height: Int): Bitmap {
        view.measure(
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
        )
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        view.draw(canvas)
        return bitmap
    }
}
