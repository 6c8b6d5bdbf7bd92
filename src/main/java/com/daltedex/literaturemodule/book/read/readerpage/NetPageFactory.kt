/*
 * Lays out reader pages for chapters fetched over the network, reading cached chapter text from
 * BookRepository and asking mPageChangeListener for any chapter that is not cached yet. The parse
 * overrides let the base PageFactory parse first, then read mStatus to pick a preload window:
 * chapters around the current one while loading, or chapters ahead or behind once parsing has
 * finished. preLoadNextChapter waits 500 ms, then builds the next chapter's pages on an IO thread
 * and stores them in mNextPageList and mNextPageParagraphData. preLoadDisposable is the one
 * in-flight page load, and it is replaced on each new load.
 */
package com.daltedex.literaturemodule.book.read.readerpage

import com.daltedex.extensions.postDelayedOnLifecycle
import com.daltedex.library.utils.ResUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.read.readerpage.local.BookRepository
import com.daltedex.literaturemodule.data.db.entity.Chapter
import com.dalmeria.readerlib.ReadConfig
import com.dalmeria.readerlib.ReadTheme
import com.dalmeria.readerlib.ReaderView
import com.dalmeria.readerlib.model.ChapterData
import com.dalmeria.readerlib.model.PageData
import com.dalmeria.readerlib.model.ParagraphData
import com.dalmeria.readerlib.page.PageFactory
import com.dalmeria.readerlib.page.PageStatus
import io.reactivex.Single
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.BufferedReader
import java.io.FileNotFoundException

/**
 * 网络分页实现
 */
open class NetPageFactory(private val readerView: ReaderView, readConfig: ReadConfig, readTheme: ReadTheme) : PageFactory(readerView, readConfig, readTheme) {


    /**
     * Holds the pending next-chapter page load, so a new load or cancelPreLoadNextChapter can
     * dispose it.
     */
    private var preLoadDisposable: Disposable? = null

    init {
        // Sets the base factory's isWestern flag from whether the app language is English or
        // Spanish.
        isWestern =
            com.daltedex.library.utils.LanguageManager.instance.isEnglishOrSpanish()
    }

    override fun getPageStatusText(status: PageStatus): String {
        // Covers every PageStatus, so there is no else branch; STATUS_FINISH shows no text.
        val tips = when (status) {
            PageStatus.STATUS_LOADING -> ResUtils.getString2(R.string.joy_reader_034)
            PageStatus.STATUS_ERROR -> ResUtils.getString2(R.string.joy_reader_035)
            PageStatus.STATUS_EMPTY -> ResUtils.getString2(R.string.joy_reader_036)
            PageStatus.STATUS_PARING -> ResUtils.getString2(R.string.joy_reader_037)
            PageStatus.STATUS_CATEGORY_EMPTY -> ResUtils.getString2(R.string.joy_reader_038)
            PageStatus.STATUS_FINISH -> ""
        }
        return tips
    }

    override fun parseCurChapter(): Boolean {
        val parseCurChapter = super.parseCurChapter()
        // LOADING after parsing means the chapter's text is not available yet, so the chapters
        // next to it are requested.
        if (mStatus == PageStatus.STATUS_LOADING) {
            //添加预加载
            preloadAroundCurrent()
        }

        return parseCurChapter
    }

    override fun parseNextChapter(): Boolean {
        val parseNextChapter = super.parseNextChapter()
        // FINISH means the next chapter was parsed, so the following chapters are fetched ahead of
        // the reader; LOADING falls back to the window around the current chapter.
        if (mStatus == PageStatus.STATUS_FINISH) {
            //添加预加载
            preloadNextChapters()
        } else if (mStatus == PageStatus.STATUS_LOADING) {
            //添加预加载
            preloadAroundCurrent()
        }
        // A successful parse that still leaves EMPTY is reported as FINISH.
        if (parseNextChapter && mStatus == PageStatus.STATUS_EMPTY) {
            mStatus = PageStatus.STATUS_FINISH
        }
        return parseNextChapter
    }

    override fun parsePrevChapter(): Boolean {
        val parsePrevChapter = super.parsePrevChapter()
        // Same as parseNextChapter, except that after a finished parse the two chapters before the
        // current one are requested.
        if (mStatus == PageStatus.STATUS_FINISH) {
            //添加预加载
            preloadPrevChapters()
        } else if (mStatus == PageStatus.STATUS_LOADING) {
            //添加预加载
            preloadAroundCurrent()
        }
        return parsePrevChapter
    }

    override fun needDrawHeader(page: PageData): Boolean {
        return true
    }

    override fun preLoadNextChapter() {
        loadNextChapterDelayed(500L)
    }

    override fun refreshChapterList() {
        // Opens the chapter only once; later refreshes while a chapter is open do nothing.
        if (!isChapterOpen) {
            openChapter()
        }
    }

    override fun hasChapterData(chapter: ChapterData): Boolean {
        // chapter must be a Chapter entity, or the cast throws ClassCastException.
        return BookRepository.instance.isChapterCached(chapter as Chapter)
    }

    override fun cancelPreLoadNextChapter() {
        preLoadDisposable?.dispose()
    }

    /**
     * 预加载当前章节前后各一章的数据
     */
    private fun preloadAroundCurrent(){
        // Both bounds stay inside the list. For example, mCurChapterPos 0 with 3 chapters gives
        // 0..1, and 2 with 3 chapters gives 1..2; an empty list gives end -1, so nothing is
        // requested.
        if (mPageChangeListener != null) {
            val start = if (mCurChapterPos != 0) mCurChapterPos-1 else 0
            val end = if (mCurChapterPos < mChapterList.size) {
                val nextPos = mCurChapterPos +1
                if (nextPos >= mChapterList.size) mChapterList.size-1 else nextPos
            } else mChapterList.size -1
            preloadChapterRange(start, end)
        }
    }

    /**
     * 预加载上两章
     */
    private fun preloadPrevChapters() {
        if (mPageChangeListener != null) {
            // The range includes the current chapter, e.g. position 1 gives 0..1.
            val start = mCurChapterPos - 2
            preloadChapterRange(if (start < 0 ) 0 else start, mCurChapterPos)
        }
    }

    /**
     * Replaces the chapter list with a mutable copy and marks it prepared; no chapter is opened or
     * parsed here.
     */
    fun updateChapterList(chapters: List<ChapterData>, index: Int) {
        mChapterList = chapters.toMutableList()
        mCurChapterPos = index
        chapterListPrepare = true
    }

    /**
     * 预加载后续章节的数据
     */
    private fun preloadNextChapters() {
        if (mPageChangeListener != null) {
            // Up to six chapters after the current one. For example, position 3 with 6 chapters
            // gives start 4, end 9, clamped to 5; when the current chapter is the last one,
            // nothing is requested.
            val start = mCurChapterPos + 1
            val end = start + 5
            val chapterSize = mChapterList.size
            if (start >= chapterSize) return
            preloadChapterRange(start, if (end > chapterSize) chapterSize - 1 else end)
        }
    }

    /**
     * Clamps the range to the list, then sends one request listing only the chapters that
     * hasChapterData reports as uncached, or none if all are cached.
     */
    private fun preloadChapterRange(start: Int, end: Int) {
        var realStart = start
        var realEnd = end
        if (realStart < 0) {
            realStart = 0
        }
        if (realEnd >= mChapterList.size) {
            realEnd = mChapterList.size - 1
        }
        val requestedList = ArrayList<ChapterData>()
        val logList = ArrayList<Int>()
        for (i in realStart..realEnd) {
            val chapter = mChapterList[i]
            logList.add(chapter.chapterId)
            if (!hasChapterData(chapter)) {
                requestedList.add(chapter)
            }
        }
        if (requestedList.isNotEmpty()) {
            mPageChangeListener?.requestChapters(requestedList)
        }
    }

    /**
     * 延迟加载下一章
     */
    private fun loadNextChapterDelayed(delay: Long) {
        // An empty chapter has nothing after it to preload.
        if (mStatus == PageStatus.STATUS_EMPTY) {
            return
        }
        readerView.postDelayedOnLifecycle(delay) {
            // The position is read when the delay ends, not when the load was scheduled, so it
            // follows page turns made during the delay.
            var nextChapterPos = mCurChapterPos + 1
            if (hasNextChapter()) {
                // Only a cached next chapter is paged here; uncached ones are left to the preload
                // requests.
                if (hasChapterData(mChapterList[nextChapterPos])) {
                    preLoadDisposable?.dispose()
                    // An exception thrown inside create, including the !! on a null loadPageList
                    // result, is delivered to onError.
                    Single.create<Pair<List<PageData>, List<ParagraphData>>> { subscribe ->
                        val datas: Pair<List<PageData>, List<ParagraphData>> = loadPageList(nextChapterPos)!!
                        subscribe.onSuccess(datas)
                    }
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(object : SingleObserver<Pair<List<PageData>, List<ParagraphData>>> {
                                override fun onSuccess(pages: Pair<List<PageData>, List<ParagraphData>>) {
                                    // The pages are kept only if mPageInterceptor is set and
                                    // returns a result; otherwise the next-page fields keep their
                                    // old values.
                                    mPageInterceptor?.chapterIntercept(pages.first, pages.second)?.let { data ->
                                        mNextPageList = data.first
                                        mNextPageParagraphData = data.second
                                    }
                                }

                                override fun onSubscribe(d: Disposable) {
                                    preLoadDisposable = d
                                }

                                // A failed load leaves the next-page lists unchanged.
                                override fun onError(e: Throwable) {
                                }
                            })

                }
            }
        }
    }

    @Throws(FileNotFoundException::class)
    override fun getChapterReader(chapter: ChapterData): BufferedReader {
        // Throws FileNotFoundException when the chapter's text cannot be opened, and needs a
        // Chapter entity just like hasChapterData.
        return BookRepository.instance.openChapterReader(chapter as Chapter)
    }
}
