/*
 * Chooses a book the user should continue reading and broadcasts it, along with the SHOW, FOLD,
 * REFRESH and DISMISS commands, on the event bus under "RX_CONTINUE_READING". The local paths load
 * shelf books on a background scheduler, keep those matching the app's language group and skip
 * finished books and books still at their entry chapter. They then either post the pick through
 * showRecord or pass lists to a callback. The online path runs once until
 * setFetchOnlineEnabled(true) is called, merges each server record with its local book and then
 * posts the pick in the same way. lastRecordInfo keeps the language flag and title of the last
 * record shown.
 */
package com.daltedex.literaturemodule.book.shelf

import android.os.SystemClock
import androidx.annotation.WorkerThread
import com.daltedex.dialer.base.account.Account2
import com.daltedex.dialer.base.baseutil.thread.BackgroundExecutor
import com.daltedex.library.ezalter.EzUtil
import com.daltedex.library.net.model.HttpResultFunc as ResponseMapper
import com.daltedex.library.network.RetrofitClient
import com.daltedex.library.utils.LanguageManager
import com.daltedex.library.utils.rxbus.RxEventBus
import com.daltedex.library.utils.rx.LifecycleTransformers
import com.daltedex.library.utils.rx.subscribeEx
import com.daltedex.literaturemodule.book.read.readerpage.local.BookRepository
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.data.net.api.AutoDownloadHelper
import com.daltedex.literaturemodule.data.net.module.record.ReadRecordBean
import com.daltedex.literaturemodule.data.net.service.BookService
import com.google.gson.Gson
import io.reactivex.Observable

object ContinueReadingHelper {

    /**
     * Holds the language flag and title of the record last passed to showRecord. It is null when
     * that record was null or after setLastRecordInfo(null).
     */
    private var lastRecordInfo: Pair<Boolean, String>? = null
    // Online records are fetched only once until re-enabled
    private var fetchOnlineEnabled = true
    /**
     * Created once, when the object is first initialized, and used only by fetchOnlineRecords.
     */
    private var bookService: BookService = RetrofitClient.mRetrofit.create(BookService::class.java)
    /**
     * Set to true by fetchLocalRecords; nothing in this object sets it back to false.
     */
    private var fetchingLocal = false
    /**
     * Holds the elapsedRealtime of the last FOLD post. A throttled call leaves it unchanged.
     */
    private var lastFoldTime = 0L

    fun isFetchingLocal(): Boolean = fetchingLocal

    fun getLastRecordInfo(): Pair<Boolean, String>? = lastRecordInfo

    fun dismiss() {
        RxEventBus.getInstance().post("RX_CONTINUE_READING", "DISMISS")
    }

    @WorkerThread
    private fun loadShelfBooks(): List<Book> {
        // Reads from the repository, so callers run it inside map on a background scheduler.
        var books = BookRepository.getInstance().getReadableBooks()
        // When the shelf is empty, eligible users fall back to the current book so there is still
        // something to offer.
        if (books.isEmpty() && EzUtil.isNewCampEligible()) {
            val currentBook = BookRepository.getInstance().getCurrentBook()
            if (currentBook != null) {
                books = listOf(currentBook)
            }
        }
        return books
    }

    // Prefers the first book in the current language that is neither finished nor still at its entry chapter
    private fun <T : Book> pickContinueBook(books: List<T>?): T? {
        if (books.isNullOrEmpty()) return null
        val enOrEs = LanguageManager.isEnglishOrSpanish()
        // Keeps books whose isWesternLanguage flag equals whether the app language is English or
        // Spanish, in their original order.
        val sorted = books.filter { it.isWesternLanguage() == enOrEs }
        if (sorted.isEmpty()) return null
        // Skips a book that is finished with its last page read, or whose read chapter equals its
        // entry chapter. For example, [A finished at last page, B at entry chapter, C mid-book]
        // gives C. If every book is skipped, the first matching book is returned anyway.
        return sorted.firstOrNull { !((it.bookIsFinished == 1 && it.readLastPage) || (it.enterReadChapterId == it.readChapterId)) } ?: sorted.firstOrNull()
    }

    private fun pickTopBooks(count: Int, books: List<Book>?): Pair<List<Book>, Long?>? {
        if (books.isNullOrEmpty()) return null
        val enOrEs = LanguageManager.isEnglishOrSpanish()
        val sorted = books.filter { it.isWesternLanguage() == enOrEs }
        if (sorted.isEmpty()) return null
        // Holds the id of the first language-matched book, taken before the skip rule, so it can
        // be a book that is excluded from the result.
        val beforeFinishId = sorted.firstOrNull()?.bookId
        val result = mutableListOf<Book>()
        for (book in sorted) {
            if ((book.bookIsFinished == 1 && book.readLastPage) || (book.enterReadChapterId == book.readChapterId)) continue
            result.add(book)
            // The size check runs after the add, so a count of 0 or less still yields one book.
            if (result.size >= count) break
        }
        // If every book was skipped, returns the first matching book rather than an empty list.
        if (result.isEmpty()) {
            sorted.firstOrNull()?.let { result.add(it) }
        }
        return Pair(result, beforeFinishId)
    }

    private fun filterTopBooks(count: Int, books: List<Book>): List<Book>? {
        if (books.isEmpty()) return null
        val enOrEs = LanguageManager.isEnglishOrSpanish()
        val sorted = books.filter { it.isWesternLanguage() == enOrEs }
        if (sorted.isEmpty()) return null
        // Applies no skip rule, unlike pickTopBooks. A count above the size returns every matching
        // book, and a negative count makes take throw IllegalArgumentException.
        return sorted.take(count)
    }

    private fun toReadRecord(book: Book): ReadRecordBean {
        // A zero or negative lastReadChapterId falls back to readChapterId, and the result is then
        // clamped to at least 1. For example, if both are 0 the record gets 1.
        val bookLastReadChapterId = if (book.lastReadChapterId <= 0) book.readChapterId else book.lastReadChapterId
        return ReadRecordBean().apply {
            lastReadChapterId = bookLastReadChapterId.coerceAtLeast(1)
            bookId = book.bookId
            readChapterId = book.readChapterId
            bookCoverImage = book.bookCoverImage
            bookDBExtra = book.bookDBExtra
            ntuModel = book.ntuModel
            bookTitle = book.bookTitle
            readChapterName = book.readChapterName
            shelfTime = book.shelfTime
            lastReadTime = book.lastReadTime
            bookLatestUpdateTime = book.bookLatestUpdateTime
            chapterUpdated = book.chapterUpdated
            enterReadChapterId = book.enterReadChapterId
            language = book.language
            bookIsFinished = book.bookIsFinished
            readLastPage = book.readLastPage
        }
    }

    fun showRecord(record: ReadRecordBean?) {
        lastRecordInfo = if (record != null) Pair(record.isWesternLanguage(), record.bookTitle ?: "") else null
        // The JSON payload is posted before SHOW so subscribers have the record when the command
        // arrives.
        RxEventBus.getInstance().post("RX_CONTINUE_READING", Gson().toJson(record))
        RxEventBus.getInstance().post("RX_CONTINUE_READING", "SHOW")
    }

    fun fold() {
        // Allows at most one FOLD per 60 seconds. A call 30 s after the last fold is dropped.
        if (SystemClock.elapsedRealtime() - lastFoldTime > 60_000) {
            lastFoldTime = SystemClock.elapsedRealtime()
            RxEventBus.getInstance().post("RX_CONTINUE_READING", "FOLD")
        }
    }

    fun refresh() {
        RxEventBus.getInstance().post("RX_CONTINUE_READING", "REFRESH")
    }

    fun setLastRecordInfo(info: Pair<Boolean, String>?) {
        lastRecordInfo = info
    }

    fun setFetchOnlineEnabled(enabled: Boolean) {
        fetchOnlineEnabled = enabled
    }

    fun buildLastRecordObservable(): Observable<ReadRecordBean?> {
        // The dummy emission only starts the chain, so the shelf work runs inside map on the
        // networkV2 scheduler. No observeOn is applied, so subscribers choose their own thread.
        return Observable.just("")
            .map {
                val books = loadShelfBooks()
                val book = pickContinueBook(books)
                if (book != null) {
                    toReadRecord(book)
                } else null
            }
            .subscribeOn(BackgroundExecutor.networkV2())
    }

    fun fetchLocalRecords() {
        fetchingLocal = true
        Observable.just("")
            .map {
                val books = loadShelfBooks()
                val book = pickContinueBook(books)
                // A list, as RxJava takes no null value: an empty one clears the shown record.
                listOfNotNull(book?.let { toReadRecord(it) })
            }
            .compose(LifecycleTransformers.ioMainTransformer())
            .subscribeEx {
                onSuccess { records ->
                    showRecord(records.firstOrNull())
                }
                // Errors are ignored, so the record already shown stays unchanged.
                onError { }
            }
    }

    fun queryLocalRecords(count: Int, callback: (Pair<List<Book>, Long?>?) -> Unit) {
        Observable.just(count)
            .map {
                val books = loadShelfBooks()
                pickTopBooks(it, books)
            }
            .compose(LifecycleTransformers.ioMainTransformer())
            .subscribeEx {
                // The callback gets pickTopBooks' pair: the chosen books and the first matching
                // book's id.
                onSuccess { pair ->
                    callback(pair)
                }
                onError {
                    // On any failure the callback gets null, the same value as an empty or
                    // language-mismatched shelf.
                    callback(null)
                }
            }
    }

    fun queryLastRecords(count: Int, callback: (List<Book>?) -> Unit) {
        Observable.just(count)
            .map {
                val books = loadShelfBooks()
                filterTopBooks(it, books)
            }
            .compose(LifecycleTransformers.ioMainTransformer())
            .subscribeEx {
                onSuccess { books ->
                    callback(books)
                }
                onError {
                    callback(null)
                }
            }
    }

    /**
     * bindLifecycle is passed to bindUntilDestroy to end the request with that owner.
     */
    fun fetchOnlineRecords(bindLifecycle: Any) {
        if (!fetchOnlineEnabled) {
            return
        }
        // Cleared before the request, so a failed or cancelled fetch still blocks later calls
        // until re-enabled.
        fetchOnlineEnabled = false
        val token: String = Account2.getToken()
        bookService.fetchReadRecord(token, 1)
            .map(ResponseMapper())
            .compose(LifecycleTransformers.bindUntilDestroy(bindLifecycle))
            .map {
                // Declared as var so the new-user fallback below can replace it.
                var readRecordList: List<ReadRecordBean> = it.readingRecordList
                readRecordList.forEach { readRecordBean ->
                    val book = BookRepository.getInstance().getBookById(readRecordBean.bookId)
                    // When a local copy exists, the record takes its shelf state and reading
                    // progress, which the skip rule in pickContinueBook depends on.
                    if (book != null) {
                        readRecordBean.shelfed = book.shelfed
                        readRecordBean.bookDBExtra = book.bookDBExtra
                        readRecordBean.autoShelfed = book.autoShelfed
                        readRecordBean.lastReadTime = book.lastReadTime
                        readRecordBean.shelfTime = book.shelfTime
                        readRecordBean.chapterUpdated = book.chapterUpdated
                        readRecordBean.readChapterId = book.readChapterId
                        readRecordBean.readLastPage = book.readLastPage
                        readRecordBean.enterReadChapterId = book.enterReadChapterId
                        // Writes server progress into the local book only when that book has not
                        // uploaded its record and the server chapter is further along. For
                        // example, local chapter 5 and server chapter 8 move the local book to 8,
                        // with the server's word length and title.
                        if (!book.recordUpload && (book.readChapterId < readRecordBean.lastReadChapterId)) {
                            book.readChapterId = readRecordBean.lastReadChapterId
                            book.readPageByteLength = readRecordBean.readWordLen
                            book.readChapterName = readRecordBean.lastReadChapterTitle
                            BookRepository.getInstance().updateBookStatus(book)
                        }
                    } else {
                        // With no local copy, the record is stored as an unshelved book whose
                        // progress comes from the server.
                        readRecordBean.shelfed = false
                        AutoDownloadHelper.updateAutoDownload(readRecordBean)
                        readRecordBean.readChapterId = readRecordBean.lastReadChapterId
                        readRecordBean.readPageByteLength = readRecordBean.readWordLen
                        readRecordBean.readChapterName = readRecordBean.lastReadChapterTitle
                        BookRepository.getInstance().updateBookStatus(readRecordBean)
                    }
                    readRecordBean.isOnlineRecord = true
                }
                // Mirrors the empty-shelf fallback in loadShelfBooks, marking the current book's
                // record as online.
                if (readRecordList.isEmpty() && EzUtil.isNewCampEligible()) {
                    val currentBook = BookRepository.getInstance().getCurrentBook()
                    if (currentBook != null) {
                        val record = toReadRecord(currentBook).also { it.isOnlineRecord = true }
                        readRecordList = listOf(record)
                    }
                }
                readRecordList
            }
            .compose(LifecycleTransformers.ioMainTransformer())
            .subscribeEx {
                onSuccess { readRecords ->
                    showRecord(pickContinueBook(readRecords))
                }
                onError { }
            }
    }
}
