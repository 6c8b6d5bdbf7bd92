/*
 * Keeps the reading progress of locally stored books in step with the server. A sync first checks
 * the local repository. With no books it only downloads records. Otherwise it uploads every local
 * book's progress, and a successful upload then starts the download. Collection and merging run on
 * the background executor, and network subscriptions go into a shared composite disposable. The
 * uploading flag makes a successful upload chain into a fetch, and syncing, set after a successful
 * fetch, makes later syncRecords calls return at once until clearSyncing resets it.
 */
package com.daltedex.literaturemodule.user.mine.record

import com.daltedex.dialer.base.baseutil.thread.BackgroundExecutor
import com.daltedex.dialer.base.pref.PrefUtil
import com.daltedex.library.utils.RetryWithDelay
import com.daltedex.library.utils.rx.subscribeNet
import com.daltedex.literaturemodule.book.read.RecordUpload
import com.daltedex.literaturemodule.book.read.UploadResult
import com.daltedex.literaturemodule.book.read.readerpage.local.BookRepository
import com.daltedex.literaturemodule.book.shelf.BookShelfManager
import com.daltedex.literaturemodule.book.shelf.ContinueReadingHelper
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.data.db.entity.BookExtra
import com.daltedex.literaturemodule.data.net.api.AutoDownloadHelper
import com.daltedex.literaturemodule.data.net.module.record.ReadRecordResult
import com.daltedex.literaturemodule.user.mine.record.model.ReadingRecordModel
import com.daltedex.literaturemodule.utils.RxSchedulers
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

object ReadingRecordManager {
    private val model = ReadingRecordModel()
    /**
     * Set only when a fetch succeeds; while true, syncRecords does nothing, so another sync can
     * run only after clearSyncing.
     */
    private var syncing = false
    /**
     * True only from SyncTrigger choosing the upload path until that upload succeeds or fails; it
     * tells the success handler to follow with a fetch.
     */
    private var uploading = false
    private val compositeDisposable = CompositeDisposable()

    fun syncRecords() {
        if (syncing) return
        // The empty string only starts the chain: SyncTrigger does the work on the background
        // executor, and EmptyObserver discards the result.
        Observable.just("")
                .map(SyncTrigger)
                .subscribeOn(BackgroundExecutor.scheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(EmptyObserver())
    }

    fun clearSyncing() {
        syncing = false
    }

    fun uploadLocalRecords() {
        // When called directly, uploading stays false, so a successful upload does not start a
        // fetch.
        Observable.just("")
                .map(LocalBookCollector)
                .subscribeOn(BackgroundExecutor.scheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(UploadObserver())
    }

    private fun getReadingRecord() {
        // On success the shelf's edit mode is changed and syncing blocks further syncs; errors are
        // ignored and leave syncing as it was, so a later syncRecords call runs again.
        val observable = fetchReadingRecordObservable().compose(RxSchedulers.applyIoSchedulers())
        observable.subscribeNet {
            onSubscribe {
                compositeDisposable.add(it)
            }
            onSuccess {
                BookShelfManager.onEditModeChanged(true)
                syncing = true
            }
            onError {
            }
        }
    }

    private fun fetchReadingRecordObservable(): Observable<List<Book>> {
        // Failed fetches go through RetryWithDelay(3, 1000) before ReadRecordMapper merges the
        // result into local books.
        return model.fetchRecords()
                .retryWhen(RetryWithDelay(3, 1000))
                .subscribeOn(BackgroundExecutor.scheduler())
                .map(ReadRecordMapper)
    }

    private fun uploadReadRecord(list: List<RecordUpload>) {
        // Failed uploads go through RetryWithDelay(3, 1000); UploadMarker clears the uploaded
        // books' recordUpload flag before the success handler runs.
        val observable = model.uploadReadRecord(list)
                .retryWhen(RetryWithDelay(3, 1000))
                .observeOn(Schedulers.io())
                .map(UploadMarker(list))
                .compose(RxSchedulers.applyIoSchedulers())
        observable.subscribeNet {
            onSubscribe {
                compositeDisposable.add(it)
            }
            onSuccess {
                // uploading is set only by SyncTrigger and cleared once the upload finishes, so it
                // decides whether a fetch follows the upload.
                if (uploading) {
                    uploading = false
                    getReadingRecord()
                }
                // Set on every successful upload, whether or not a fetch follows.
                PrefUtil.setKey("has_book_read_record", true)
                ContinueReadingHelper.setFetchOnlineEnabled(true)
            }
            onError {
                // Clearing the flag here keeps a later direct uploadLocalRecords from starting a
                // fetch.
                uploading = false
            }
        }
    }

    private object SyncTrigger : Function<String, Any> {
        override fun apply(t: String) {
            // An empty shelf has nothing to upload, so records are only downloaded; otherwise the
            // upload goes first, so local progress reaches the server before server data is
            // merged.
            if (BookRepository.getInstance().getAllBooks().isEmpty()) {
                getReadingRecord()
            } else {
                uploading = true
                uploadLocalRecords()
            }
        }
    }

    private object ReadRecordMapper : Function<ReadRecordResult, List<Book>> {
        override fun apply(result: ReadRecordResult): List<Book> {
            val list = mutableListOf<Book>()
            result.readingRecordList?.forEach {
                // A record with no local book is used as the Book itself and registered for
                // auto-download.
                val book = BookRepository.getInstance().getBookById(it.bookId) ?: run {
                    AutoDownloadHelper.updateAutoDownload(it)
                    it
                }
                // 如果服务器数据比本地还新，本地数据就要做更新，否则跳过避免冲掉本地数据
                if (book.readChapterId < it.lastReadChapterId) {
                    // For example, local chapter 5 against server chapter 8 takes the server's
                    // chapter, title and byte length, while local 9 against server 8 keeps all
                    // three local values.
                    book.readChapterId = it.lastReadChapterId
                    book.readChapterName = it.lastReadChapterTitle
                    book.readPageByteLength = it.readWordLen
                }
                // These fields are copied from the server whichever side is ahead.
                book.bookLatestUpdateTime = it.bookLatestUpdateTime
                book.bookChapterNumberNewest = it.bookChapterNumberNewest
                book.weekUpdateWordsNum = it.weekUpdateWordsNum
                book.hasRead = true
                // Backfills lastTime only when it is zero and lastReadTime is not.
                if (book.lastTime == 0L && book.lastReadTime != 0L) {
                    book.lastTime = book.lastReadTime
                }
                if (book.bookDBExtra == null) {
                    // The extra is created when missing so that autoShelfed can be stored.
                    book.bookDBExtra = BookExtra()
                }
                book.bookDBExtra?.autoShelfed = it.autoShelfed
                list.add(book)
            }
            // Every record is saved and returned, whether or not its progress changed.
            BookRepository.getInstance().saveBooks(list)
            return list
        }
    }

    private object LocalBookCollector : Function<String, MutableList<RecordUpload>> {
        override fun apply(t: String): MutableList<RecordUpload> {
            val books = BookRepository.getInstance().getAllBooks()
            val list = mutableListOf<RecordUpload>()
            for (book in books) {
                // A null chapter name becomes an empty string, ntuSrc is null without an extra,
                // and autoShelfed is true only when the extra exists and its flag is true.
                list.add(RecordUpload(
                        book.bookId,
                        book.readChapterId,
                        book.readChapterName ?: "",
                        book.readPageByteLength,
                        if (book.bookDBExtra == null) null else book.bookDBExtra?.ntuSrc,
                        book.bookDBExtra?.autoShelfed == true
                ))
            }
            return list
        }
    }

    private class UploadObserver : Observer<MutableList<RecordUpload>> {
        override fun onSubscribe(d: Disposable) {
            compositeDisposable.add(d)
        }

        override fun onNext(books: MutableList<RecordUpload>) {
            // Each collected list, even an empty one, is sent as a single upload.
            uploadReadRecord(books)
        }

        override fun onError(e: Throwable) {
        }

        override fun onComplete() {
        }
    }

    /**
     * Discards every event of the sync trigger chain, errors included.
     */
    private class EmptyObserver : Observer<Any> {
        override fun onComplete() {

        }

        override fun onSubscribe(d: Disposable) {

        }

        override fun onNext(t: Any) {

        }

        override fun onError(e: Throwable) {

        }

    }

    /**
     * After a successful upload, clears recordUpload on each uploaded book that is still stored
     * locally and saves them in one batch; records whose book is gone are skipped.
     */
    private class UploadMarker(private val records: List<RecordUpload>) : Function<UploadResult, Any> {
        override fun apply(t: UploadResult) {
            val books = mutableListOf<Book>()
            records.forEach {
                BookRepository.getInstance().getBookById(it.bookId)?.let { b ->
                    b.recordUpload = false
                    books.add(b)
                }
            }
            BookRepository.getInstance().saveBooks(books)
        }


    }
}
