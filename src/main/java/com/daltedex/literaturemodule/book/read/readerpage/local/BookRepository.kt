/*
 * Keeps the reader's books and chapters in the local database and on disk, and downloads them.
 * Book reads go through the DAO and then fillBookExtras, which copies the stored BookExtra onto
 * plain Book fields; writes go the other way through copyBookExtra before saving. Chapter text
 * lives at bookDir/<bookId>/<chapterId>.txt: downloadChapters fetches one zip per chapter,
 * ChapterDownloadListener unzips and md5-checks each one and falls back to fetchChapterFromNet,
 * and the ChaptersCallback fires once every chapter is accounted for. Whole-book downloads go
 * downloadBook, then startBookDownload, then unzipBookAttachment, and report to the registered
 * BookDownloadListeners. The companion object hands out one shared instance, and the synchronized
 * methods lock on it.
 */
package com.daltedex.literaturemodule.book.read.readerpage.local

import android.text.TextUtils
import android.util.Base64
import com.daltedex.library.core2.DeviceInfoHolder
import com.daltedex.library.core2.GlobalConfig
import com.daltedex.library.adjust.CampaignConfig
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.FileScanUtils
import com.daltedex.library.utils.FileUtils
import com.daltedex.library.utils.LanguageManager
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.RetryWithDelay
import com.daltedex.library.utils.StringUtils
import com.daltedex.library.utils.ToastUtils
import com.daltedex.library.utils.Utf8Reader
import com.daltedex.library.utils.ZipUtils
import com.daltedex.library.utils.DateUtils2
import com.daltedex.library.utils.rx.LifecycleTransformers
import com.daltedex.library.utils.rx.subscribeEx
import com.daltedex.library.utils.rx.subscribeNet
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.read.model.UploadModel
import com.daltedex.literaturemodule.data.db.DBHandler
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.data.db.entity.BookExtra
import com.daltedex.literaturemodule.data.db.entity.Chapter
import com.daltedex.literaturemodule.data.net.NetHandler
import com.daltedex.literaturemodule.data.net.module.book.ChapterResponse
import com.daltedex.literaturemodule.data.net.module.book.RespBook
import com.daltedex.literaturemodule.book.store.v2.data.BookTag
import com.liulishuo.filedownloader.BaseDownloadTask
import com.liulishuo.filedownloader.FileDownloadListener
import com.liulishuo.filedownloader.FileDownloadQueueSet
import com.liulishuo.filedownloader.FileDownloader
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import io.reactivex.schedulers.Schedulers
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.util.ArrayList
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random

/**
 * BookRepository
 *
 * 封装本地存储、缓存策略与下载管理，提供统一的 Book/Chapter 缓存访问 API。
 */
class BookRepository {

    /**
     * Holds the subscription of the current downloadBook info request, so that a new call or
     * cancelDownloads can dispose of it.
     */
    private var downloadDisposable: Disposable? = null
    /**
     * Disposed by cancelDownloads along with downloadDisposable.
     */
    private var bookDisposable: Disposable? = null
    // ---- 回调接口 ----
    interface ChaptersCallback {
        /**
         * Called once with the full requested chapter list after every chapter has been stored,
         * either from its zip or from the network.
         */
        fun onChaptersLoaded(chapters: List<Chapter>)
        /**
         * Called for each chapter whose network fallback fails, so it can fire more than once per
         * batch.
         */
        fun error(throwable: Throwable)
    }

    /**
     * Receivers for whole-book download events; after startBookDownload the events carry the book
     * id parsed back from the task tag.
     */
    interface BookDownloadListener {
        fun onDownloadStart(bookId: Long)
        /**
         * progress is the percentage text built by formatProgress, such as "25.0".
         */
        fun onDownloadProgress(bookId: Long, progress: String)
        fun onDownloadSuccess(bookId: Long)
        fun onDownloadError(bookId: Long)
    }

    // ---- 本地文件路径 ----
    val bookDir: String
    private val downloadDir: String
    private val unzipDir: String

    /**
     * Started FileDownloader tasks, keyed by the caller's name in startDownload or by the book id
     * string in startBookDownload; pauseDownload, resumeDownload and getDownloadTask look tasks up
     * by that key.
     */
    private val downloadTasks = ConcurrentHashMap<String, BaseDownloadTask>()
    /**
     * listeners is the same list object as listenerLock, so every add, remove and notify
     * synchronizes on the list it touches. A listener should not add or remove listeners from
     * inside a callback, because the list is being iterated under that lock at that moment.
     */
    private val listenerLock = mutableListOf<BookDownloadListener>()
    private val listeners = listenerLock
    /**
     * Bound for the random draw in verifyChapterMd5: only a draw of exactly 1 out of 0..99999
     * uploads a sample, so about one check in 100000 is sampled.
     */
    private var riskControlRange: Int = 100000

    /**
     * All paths sit under the app's private files directory: <filesDir>/book holds one folder per
     * book for chapters, and the download and unzip folders below it are used for whole-book
     * archives.
     */
    init {
        val filesDir = DeviceInfoHolder.getInstance().context.filesDir
        bookDir = filesDir.absolutePath + "/book"
        downloadDir = bookDir + "/download"
        unzipDir = bookDir + "/unzip"
    }

    /**
     * Returns null when CampaignConfig gives no book id, and also when that id is not in the
     * database.
     */
    fun getCurrentBook(): Book? {
        val campBookId = CampaignConfig.getBookIdOutsideSpecialRange() ?: return null
        return getBookById(campBookId)
    }

    /**
     * Runs getCurrentBook through ioMainTransformer and hands the result to the callback. RxJava 2
     * does not allow map to return null, so a missing book surfaces as an error and also reaches
     * the callback as null.
     */
    fun getCampBookAsync(callback: (Book?) -> Unit) {
        Observable.just("")
            .map { getCurrentBook() }
            .compose(LifecycleTransformers.ioMainTransformer())
            .subscribeEx {
                doOnSuccess { book ->
                    callback(book)
                }
                doOnError {
                    callback(null)
                }
            }
    }

    /**
     * Both shelf lists come straight from the DAO with their extras filled; no bookShowStatus
     * filter is applied here, unlike in getBooksPage.
     */
    fun getShelfBooks(): List<Book> {
        val resultBooks = DBHandler.instance.bookChapterDao.getShelfAudioBooks()
        resultBooks.forEach { fillBookExtras(it) }
        return resultBooks
    }

    fun getDownloadedBooks(): List<Book> {
        val resultBooks = DBHandler.instance.bookChapterDao.getShelfBooks()
        resultBooks.forEach { fillBookExtras(it) }
        return resultBooks
    }

    fun getAllBookIds(): Set<Long> {
        return DBHandler.instance.bookChapterDao.getRecentBookIds()
    }

    fun clearBooks() {
        DBHandler.instance.bookChapterDao.clearAll()
    }

    /**
     * Decodes the Base64 constant into a file path. If that path is an existing regular file, it
     * is handed to FileScanUtils.scanFileForMarker; any exception is printed and swallowed.
     */
    fun scanEncodedFile() {
        try {
            val base64Str = "L3Byb2Mvc2VsZi9tYXBz"
            val decodedBytes = Base64.decode(base64Str.toByteArray(), Base64.DEFAULT)
            val filePath = String(decodedBytes)
            val file = File(filePath)
            if (file.exists() && file.isFile) {
                FileScanUtils.scanFileForMarker(file.absolutePath)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Decodes the Base64 constant into a class name and tries to load it. If loading succeeds,
     * test mode is switched on in GlobalConfig and true is returned; a missing class or any other
     * Throwable gives false.
     */
    fun isEncodedClassPresent(): Boolean {
        return try {
            val encodedName = "YmluLm10LmFwa3NpZ25hdHVyZWtpbGxlcnBsdXMuSG9va0FwcGxpY2F0aW9u"
            val bytes = Base64.decode(encodedName.toByteArray(), Base64.DEFAULT)
            val clazz = Class.forName(String(bytes))
            if (clazz != null) {
                GlobalConfig.instance.setTestMode(true)
                true
            } else {
                false
            }
        } catch (throwable: Throwable) {
            false
        }
    }

    /**
     * Keeps only books whose bookShowStatus is exactly the string "1", in input order; an empty
     * input gives an empty list.
     */
    private fun filterShelfBooks(books: List<Book>): ArrayList<Book> {
        val resultBooks = ArrayList<Book>()
        books.forEach {
            if (it.bookShowStatus == "1") {
                resultBooks.add(it)
            }
        }
        return resultBooks
    }

    /**
     * Copies the stored BookExtra onto the book's own fields after a load, so callers read those
     * fields rather than bookDBExtra. With no extra, defaults are used: 0 for counts, "" for
     * rating, false for readLastPage, 1L for enterReadChapterId and null elsewhere. A null book is
     * ignored, which lets getBookById pass a missing result straight through.
     */
    private fun fillBookExtras(book: Book?) {
        book?.let {
            val bookExtra = it.bookDBExtra
            it.weekUpdateWordsNum = bookExtra?.weekUpdateWordsNum ?: 0
            it.rating = bookExtra?.rating ?: ""
            it.bookTags = bookExtra?.bookTags
            it.subGenres = bookExtra?.subGenres
            it.labels = bookExtra?.labels
            it.popularity = bookExtra?.popularity ?: 0
            it.isExclusive = bookExtra?.isExclusive ?: 0
            it.authorId = bookExtra?.authorId
            it.details = bookExtra?.details
            it.readLastPage = bookExtra?.readLastPage ?: false
            it.cpkg = bookExtra?.cpkg
            // autoShelfed is true only when addShelfType is 1; any other value or a missing extra
            // gives false.
            it.autoShelfed = (bookExtra?.addShelfType ?: 0) == 1
            it.enterReadChapterId = bookExtra?.enterReadChapterId ?: 1L
        }
    }

    /**
     * Reverse of fillBookExtras: writes the book's fields into its BookExtra, creating one if
     * needed, so they are saved with the book. It runs before every Book save in this class, as
     * saveBooks, updateBookFromDb and updateBookState show.
     */
    private fun copyBookExtra(book: Book) {
        if (book.bookDBExtra == null) {
            book.bookDBExtra = BookExtra()
        }
        val extra = book.bookDBExtra
        extra?.apply {
            weekUpdateWordsNum = book.weekUpdateWordsNum
            rating = book.rating
            bookTags = book.bookTags as? MutableList<BookTag>
            subGenres = book.subGenres as? MutableList<String>
            labels = book.labels as? MutableList<String>
            popularity = book.popularity
            isExclusive = book.isExclusive
            authorId = book.authorId
            details = book.details
            readLastPage = book.readLastPage
            cpkg = book.cpkg
            isAutoDownload = book.isAutoDownload
            enterReadChapterId = book.enterReadChapterId
        }
    }

    /**
     * The cutoff comes from DateUtils2 with -daysBefore, and offset and limit page the DAO result.
     * The shelf filter runs after paging, so a page can hold fewer than limit books. Any exception
     * gives an empty list.
     */
    fun getBooksPage(daysBefore: Int, limit: Int, offset: Int): List<Book> {
        return try {
            val oldestMs = DateUtils2.getStartOfDayOffsetMillis(-daysBefore)
            val books = DBHandler.instance.bookChapterDao.getBooksReadSince(oldestMs, offset.toLong(), limit.toLong())
            books.forEach { fillBookExtras(it) }
            filterShelfBooks(books)
        } catch (exception: Exception) {
            emptyList()
        }
    }

    fun getAllBooks(): List<Book> {
        val books = DBHandler.instance.bookChapterDao.getBooksToUpload()
        books.forEach { fillBookExtras(it) }
        return books
    }

    /**
     * Keeps only books whose language group matches the app's: when the app language is English or
     * Spanish, only books with isWesternLanguage true remain, otherwise only those with false.
     */
    fun getBooksByLanguage(): List<Book> {
        return try {
            val books = DBHandler.instance.bookChapterDao.getAllBooks()
            books.forEach { fillBookExtras(it) }
            val isForeignLang = LanguageManager.instance.isEnglishOrSpanish()
            books.filter { it.isWesternLanguage() == isForeignLang }
        } catch (exception: Exception) {
            emptyList()
        }
    }

    /**
     * Same shelf filter as getBooksPage, applied to the DAO's never-read books; any exception
     * gives an empty list.
     */
    fun getReadableBooks(): List<Book> {
        return try {
            val books = DBHandler.instance.bookChapterDao.getNeverReadBooks()
            books.forEach { fillBookExtras(it) }
            filterShelfBooks(books)
        } catch (exception: Exception) {
            emptyList()
        }
    }

    /**
     * A null or empty list is ignored, so the DAO is never called with nothing. updateChapters
     * goes to replaceChapters and saveChapters goes to saveChapters; the DAO decides how the two
     * differ.
     */
    fun updateChapters(chapters: List<Chapter>?) {
        if (chapters.isNullOrEmpty()) return
        DBHandler.instance.bookChapterDao.replaceChapters(chapters)
    }

    fun saveChapters(chapters: List<Chapter>?) {
        if (chapters.isNullOrEmpty()) return
        DBHandler.instance.bookChapterDao.saveChapters(chapters)
    }

    /**
     * Synchronized on the repository, like the other book writers, so the extras copy and save of
     * one call do not interleave with another's.
     */
    @Synchronized
    fun saveBooks(books: List<Book>) {
        books.forEach { copyBookExtra(it) }
        DBHandler.instance.bookChapterDao.saveBooks(books)
    }

    /** Stores one book (as [saveBooks]). */
    fun saveBook(book: Book) = saveBooks(listOf(book))

    /** [getReadableBooks] as a property, for callers that read it so. */
    val readableBooks: List<Book>
        @JvmName("readableBooksValue") get() = getReadableBooks()

    fun deleteBook(bookId: Long) {
        DBHandler.instance.bookChapterDao.deleteBooksByIds(listOf(bookId))
    }

    fun removeBooks(bookIds: List<Long>) {
        DBHandler.instance.bookChapterDao.deleteBooksByIds(bookIds)
    }

    fun getBookById(bookId: Long): Book? {
        val book = DBHandler.instance.bookChapterDao.findBookById(bookId)
        fillBookExtras(book)
        return book
    }

    fun getChapter(bookId: Long, chapterId: Long): Chapter? {
        return DBHandler.instance.bookChapterDao.findChapter(bookId, chapterId)
    }

    fun getChaptersByBook(bookId: Long): List<Chapter> {
        return DBHandler.instance.bookChapterDao.getChaptersByBookId(bookId)
    }

    /**
     * Loads every chapter of the book and keeps the first limit. A limit past the size returns all
     * of them, and a negative limit makes take throw IllegalArgumentException.
     */
    fun getChaptersPage(bookId: Long, limit: Int): List<Chapter> {
        return DBHandler.instance.bookChapterDao.getChaptersByBookId(bookId).take(limit)
    }

    /**
     * Passes the book id with a count of 30 to the DAO query and returns its set unchanged.
     */
    fun getRecentChapterIds(bookId: Long): Set<Long> {
        return DBHandler.instance.bookChapterDao.getFinishedBookIds(bookId, 30)
    }

    /**
     * The ids go to deleteChaptersByBookIds, so the DAO treats them as book ids.
     */
    fun removeChapters(ids: List<Long>) {
        DBHandler.instance.bookChapterDao.deleteChaptersByBookIds(ids)
    }

    /**
     * Disposes only the stored subscriptions; FileDownloader tasks that have already started keep
     * running.
     */
    fun cancelDownloads() {
        downloadDisposable?.dispose()
        bookDisposable?.dispose()
    }

    /**
     * Merges local state from the stored copy into book before saving it, so a save keeps download
     * and reading progress. The attachment, the download flag and a positive progress are kept
     * from the database, chapters_update_time is always taken from it, and lastReadTime and
     * lastTime keep the later value. For example, a stored lastTime of 500 and an incoming 300
     * give 500.
     */
    @Synchronized
    fun updateBookFromDb(book: Book) {
        val existingBook = DBHandler.instance.bookChapterDao.findBookById(book.bookId)
        if (existingBook != null) {
            if (!TextUtils.isEmpty(existingBook.attachment)) {
                book.attachment = existingBook.attachment
            }
            if (existingBook.hasDownLoad) {
                book.hasDownLoad = true
            }
            if (existingBook.download_progress > 0) {
                book.download_progress = existingBook.download_progress
            }
            book.chapters_update_time = existingBook.chapters_update_time
            if (existingBook.lastReadTime > book.lastReadTime) {
                book.lastReadTime = existingBook.lastReadTime
            }
            if (existingBook.lastTime > book.lastTime) {
                book.lastTime = existingBook.lastTime
            }
            // When a read position is stored, it is restored as one unit, and lastReadTime is then
            // set to the stored value even if the incoming one was later.
            if (existingBook.readChapterName != null) {
                book.readChapterId = existingBook.readChapterId
                book.readPageByteLength = existingBook.readPageByteLength
                book.readChapterName = existingBook.readChapterName
                book.lastReadTime = existingBook.lastReadTime
            }
        }
        copyBookExtra(book)
        DBHandler.instance.bookChapterDao.saveBook(book)
    }

    fun updateBookStatus(book: Book) {
        updateBookState(book, false)
    }

    /**
     * Same merge as updateBookFromDb, with two switches: isAddToShelf keeps the incoming
     * chapters_update_time, and isAddMarket skips restoring the read position. Listening progress
     * (audio id, position, name, time and finished flag) is also restored whenever a listened
     * audio name is stored.
     */
    @Synchronized
    fun updateBookState(book: Book, isAddToShelf: Boolean, isAddMarket: Boolean = false) {
        val existingBook = DBHandler.instance.bookChapterDao.findBookById(book.bookId)
        if (existingBook != null) {
            if (!TextUtils.isEmpty(existingBook.attachment)) {
                book.attachment = existingBook.attachment
            }
            if (existingBook.hasDownLoad) {
                book.hasDownLoad = true
            }
            if (existingBook.download_progress > 0) {
                book.download_progress = existingBook.download_progress
            }
            if (!isAddToShelf) {
                book.chapters_update_time = existingBook.chapters_update_time
            }
            if (existingBook.lastReadTime > book.lastReadTime) {
                book.lastReadTime = existingBook.lastReadTime
            }
            if (existingBook.lastTime > book.lastTime) {
                book.lastTime = existingBook.lastTime
            }
            if (!isAddMarket && existingBook.readChapterName != null) {
                book.readChapterId = existingBook.readChapterId
                book.readPageByteLength = existingBook.readPageByteLength
                book.readChapterName = existingBook.readChapterName
                book.lastReadTime = existingBook.lastReadTime
            }
            if (existingBook.listenAudioName != null) {
                book.listenAudioId = existingBook.listenAudioId
                book.listenAudioPosition = existingBook.listenAudioPosition
                book.listenAudioName = existingBook.listenAudioName
                book.lastListenTime = existingBook.lastListenTime
                book.isListenFinished = existingBook.isListenFinished
            }
        }
        copyBookExtra(book)
        DBHandler.instance.bookChapterDao.saveBook(book)
    }

    // ---- 章节缓存 ----

    /**
     * Downloads the chapter zips together; a chapter that fails or does not pass the md5 check
     * is fetched from the server instead.
     */
    fun downloadChapters(book: Book, chapters: List<Chapter>, lazy: Boolean, listener: ChaptersCallback) {
        val loadedChapters = ArrayList<Chapter>()

        val tasks = ArrayList<BaseDownloadTask>()
        // Each task is tagged with its index in chapters, and ChapterDownloadListener casts the
        // tag back to Int to find the chapter, so tags and list order must stay in step.
        for (i in chapters.indices) {
            val chapter = chapters[i]
            // A chapter without zipUrl gets a shared default zip. For western-language books its
            // md5 check is turned off, so verifyChapterMd5 accepts whatever text that zip yields.
            if (chapter.zipUrl.isNullOrEmpty()) {
                chapter.zipUrl = "https://static.reader.example/static_resource/chapters/default.zip"
                if (book.isWesternLanguage()) {
                    chapter.checkMd5 = false
                }
            }
            // The zip is saved as bookDir/<bookId>/<chapterId>_<last URL segment>. unzipChapter and
            // isChapterDownloaded rebuild exactly this path, so all three must change together.
            val localPath = bookDir + File.separator + book.bookId + File.separator + chapter.chapterId + "_" + lastPathSegment(chapter.zipUrl!!)
            val task = FileDownloader.getImpl().create(chapter.zipUrl).setPath(localPath).setTag(i)
            tasks.add(task)
        }
        // One listener serves all tasks. Progress callbacks are off, each task retries once, the
        // tasks run in parallel, and lazy chooses synchronous callbacks; all of these must be set
        // before start.
        val queueSet = FileDownloadQueueSet(ChapterDownloadListener(chapters, loadedChapters, listener))
        queueSet.disableCallbackProgressTimes()
        queueSet.setAutoRetryTimes(1)
        queueSet.downloadTogether(tasks)
        queueSet.setSyncCallback(lazy)
        queueSet.start()
    }

    // ---- 下载管理 ----

    /**
     * Starts a download of [url] into [path] + [name] and keeps the task under [name].
     */
    fun startDownload(url: String, path: String, name: String, listener: FileDownloadListener) {
        // path and name are joined with no separator, so path must end with one. name also becomes
        // the task tag and its key in downloadTasks, replacing any earlier task under that name.
        val localPath = path + name
        val task = FileDownloader.getImpl().create(url)
            .setPath(localPath)
            .setCallbackProgressTimes(500).setMinIntervalUpdateSpeed(400)
            .setListener(listener)
            .setTag(name)
        downloadTasks[name] = task
        task.start()
    }

    /**
     * Only a task in progress is paused; unknown names and tasks in other states are ignored.
     */
    fun pauseDownload(name: String) {
        if (downloadTasks.containsKey(name)) {
            val task = downloadTasks[name]
            // 3: in progress
            if (task != null && task.getStatus().toInt() == 3) {
                downloadTasks[name]?.pause()
            }
        }
    }

    /**
     * A paused task must be reused before start can run it again. The new listener replaces the
     * old one, and tasks in any other state are left alone.
     */
    fun resumeDownload(name: String, listener: FileDownloadListener) {
        val task = downloadTasks[name]
        // -2: paused
        if (task != null && task.getStatus().toInt() == -2) {
            downloadTasks[name]?.reuse()
            downloadTasks[name]?.setListener(listener)
            downloadTasks[name]?.start()
        }
    }

    fun getDownloadTask(name: String): BaseDownloadTask? {
        return if (downloadTasks.containsKey(name)) downloadTasks[name] else null
    }

    /**
     * Adding is idempotent: a listener already in the list is not added a second time.
     */
    fun addDownloadListener(listener: BookDownloadListener) {
        synchronized(listenerLock) {
            if (!listeners.contains(listener)) {
                listeners.add(listener)
            }
        }
    }

    fun removeDownloadListener(listener: BookDownloadListener) {
        synchronized(listenerLock) {
            if (listeners.contains(listener)) {
                listeners.remove(listener)
            }
        }
    }

    // ---- 章节访问与校验 ----

    fun isChapterCached(chapter: Chapter): Boolean {
        // A cached file that fails verifyChapterMd5 is deleted, so the next call reports false and
        // the chapter is downloaded again.
        val filePath = bookDir + File.separator + chapter.bookId + File.separator + chapter.chapterId + ".txt"
        if (FileUtils.exists(filePath)) {
            if (verifyChapterMd5(chapter)) {
                return true
            } else {
                FileUtils.deleteFile(filePath)
            }
        }
        return false
    }

    /**
     * True only while FileDownloader reports the chapter zip as in flight at the same path
     * downloadChapters uses. A finished or never-started download gives false, and so does a null
     * zipUrl.
     */
    fun isChapterDownloaded(chapter: Chapter): Boolean {
        return chapter.zipUrl?.let {
            val filePath = bookDir + File.separator + chapter.bookId + File.separator + chapter.chapterId + "_" + lastPathSegment(chapter.zipUrl!!)
            val status = FileDownloader.getImpl().getStatus(it, filePath).toInt()
            // pending, connected, progress, started
            status == 1 || status == 2 ||
                status == 3 || status == 6
        } ?: false
    }

    fun readChapterContent(chapter: Chapter): String {
        val filePath = bookDir + File.separator + chapter.bookId + File.separator + chapter.chapterId + ".txt"
        return FileUtils.readFileContent(filePath)
    }

    /**
     * Chapters whose audit_status is neither 1 nor 2 get a reader over the localized notice text
     * instead of their file. Otherwise the text file is opened as UTF-8; FileInputStream throws
     * FileNotFoundException if the file is not cached, and the caller must close the reader.
     */
    fun openChapterReader(chapter: Chapter): BufferedReader {
        if (chapter.audit_status != 2 && chapter.audit_status != 1) {
            val errorMsg = ResUtils.getString(R.string.joy_reader_039)
            val errorStream = ByteArrayInputStream(errorMsg.toByteArray())
            return BufferedReader(InputStreamReader(errorStream))
        }
        val filePath = bookDir + File.separator + chapter.bookId + File.separator + chapter.chapterId + ".txt"
        val inputStream: InputStream = FileInputStream(filePath)
        val inputStreamReader = Utf8Reader(inputStream, "utf-8")
        return BufferedReader(inputStreamReader)
    }

    /**
     * Removes the whole bookDir/<bookId> folder, dropping every cached chapter text and zip of
     * that book.
     */
    fun deleteBookCache(book: Book) {
        FileUtils.deleteDir(bookDir + File.separator + book.bookId)
    }

    // ---- Private helpers ----

    private fun getTaskBookIdOf(task: BaseDownloadTask?): Long {
        return StringUtils.parseLong(task?.getTag()?.toString())
    }

    /**
     * Returns the share done as a percent with one decimal; for example, 512 of 2048 bytes gives
     * "25.0". A total of 0 gives "0.0" instead of dividing by zero.
     */
    fun formatProgress(soFarBytes: Int, totalBytes: Int): String {
        if (totalBytes == 0) return "0.0"
        return String.format("%.1f", soFarBytes * 1.0 / totalBytes * 100)
    }

    /**
     * Returns the text after the last '/'; for example, "a/b/c.zip" gives "c.zip". A string
     * without '/' comes back whole, and an empty one gives "".
     */
    private fun lastPathSegment(filePath: String): String {
        var filename = ""
        if (!filePath.isEmpty()) {
            val paths = filePath.split("/")
            if (paths.isNotEmpty()) filename = paths[paths.size - 1]
        }
        return filename
    }

    /**
     * Looks for the book archive in downloadDir under its URL file name. A file whose reported
     * name differs is deleted and counts as missing. book.attachment must not be null.
     */
    private fun isAttachmentDownloaded(book: Book): Boolean {
        val zipName = lastPathSegment(book.attachment!!)
        val filePath = downloadDir + File.separator + zipName
        if (FileUtils.exists(filePath)) {
            val fileName = FileUtils.getFileName(filePath)
            if (fileName == zipName) {
                return true
            } else {
                FileUtils.deleteFile(filePath)
            }
        }
        return false
    }

    /**
     * A chapter with a zipUrl and checkMd5 off passes without its file being read; this is how
     * default-zip and network-fetched chapters are accepted. Otherwise the md5 of the file text is
     * compared with chapter.getMD5(). A mismatch reports at most 99 characters of the text, plus
     * the book/chapter pair.
     */
    private fun verifyChapterMd5(chapter: Chapter): Boolean {
        val filePath = bookDir + File.separator + chapter.bookId + File.separator + chapter.chapterId + ".txt"
        if (chapter.zipUrl != null && !chapter.checkMd5) {
            return true
        }
        val s = FileUtils.readFileContent(filePath)
        val md5 = chapter.getMD5()
        val fileMd5 = FileUtils.getMd5(s)
        val isMd5Valid = fileMd5 == md5
        if (!isMd5Valid) {
            EventReporter.reportValue(
                "path_read",
                "key_read_txt_content_md5_dif",
                if (s != null && s.length > 100) s.substring(0, 99) else s
            )
            EventReporter.reportValue(
                "path_read",
                "key_read_txt_content_md5_dif_book",
                chapter.bookId.toString() + "/" + chapter.chapterId.toString()
            )
        }

        // Sampling runs whether or not the md5 matched, and sends the computed md5 together with
        // the ids.
        if (Random.nextInt(riskControlRange) == 1) {
            val params = HashMap<String, Any>()
            params["book_id"] = chapter.bookId
            params["chapter_id"] = chapter.chapterId
            params["content_md5"] = fileMd5
            UploadModel().uploadEvent("content_risk_control", params)
        }
        return isMd5Valid
    }

    /**
     * Downloads the whole-book archive named by book.attachment into downloadDir with up to 3
     * automatic retries. The task is tagged with the book id string so the callbacks can report
     * which book they belong to.
     */
    private fun startBookDownload(book: Book) {
        val listener = object : FileDownloadListener() {
            override fun connected(task: BaseDownloadTask?, etag: String?, isContinue: Boolean, soFarBytes: Int, totalBytes: Int) {
                super.connected(task, etag, isContinue, soFarBytes, totalBytes)
                EventReporter.reportValue("path_read", "download_connect", " true")
            }

            override fun started(task: BaseDownloadTask?) {
                super.started(task)
                EventReporter.reportValue("path_read", "download_start", " true")
            }

            override fun progress(task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) {
                val progressStr = formatProgress(soFarBytes, totalBytes)
                notifyDownloadProgress(getTaskBookIdOf(task), progressStr)
            }

            // blockComplete runs before completed, so the archive is unpacked and the database
            // flagged before listeners hear of success.
            override fun blockComplete(task: BaseDownloadTask?) {
                super.blockComplete(task)
                unzipBookAttachment(book)
                EventReporter.reportValue("path_read", "download_unzip", " true")
            }

            override fun completed(task: BaseDownloadTask) {
                val bookId = getTaskBookIdOf(task)
                notifyDownloadSuccess(bookId)
                // 获取 cp_name
                var cpName = book.copyright_owner
                if (cpName.isNullOrBlank()) {
                    cpName = ""
                }
                EventReporter.reportPath(
                    "path_read",
                    mapOf(
                        "download_success" to " download_success",
                        "book_id" to book.bookId,
                        "cp_name" to cpName
                    )
                )
            }

            // warn and error both remove the target path and report an error to all listeners.
            override fun warn(task: BaseDownloadTask?) {
                if (task != null) {
                    FileUtils.deleteDir(task.targetFilePath)
                }
                notifyDownloadError(getTaskBookIdOf(task))
            }

            override fun error(task: BaseDownloadTask?, t: Throwable?) {
                FileUtils.deleteFile(task?.targetFilePath)
                notifyDownloadError(getTaskBookIdOf(task))
                EventReporter.reportValue("path_read", "download_error", " true")
            }

            override fun retry(task: BaseDownloadTask?, e: Throwable?, retryingTimes: Int, soFarBytes: Int) {
                super.retry(task, e, retryingTimes, soFarBytes)
                EventReporter.reportValue("path_read", "download_retry", " true")
            }

            override fun paused(task: BaseDownloadTask?, pending: Int, total: Int) {
            }

            override fun pending(task: BaseDownloadTask?, pending: Int, total: Int) {
            }
        }
        // The task is stored in downloadTasks under the same book id string, so pauseDownload and
        // resumeDownload can address it by that id.
        val id = book.bookId.toString()
        val zipName = lastPathSegment(book.attachment!!)
        val filePath = downloadDir + File.separator + zipName
        val task = FileDownloader.getImpl().create(book.attachment!!)
            .setPath(filePath)
            .setCallbackProgressTimes(500).setMinIntervalUpdateSpeed(400)
            .setListener(listener)
            .setAutoRetryTimes(3)
            .setTag(id)
        task.start()
        downloadTasks[id] = task
    }

    /**
     * Unpacks the archive into unzipDir/<bookId> and moves each entry into bookDir/<bookId>. The
     * new name is the second '_'-separated part of the entry's file name plus its extension; for
     * example, "7_345_a.txt" becomes "345.txt". It then marks the stored book downloaded at 100.0
     * and removes the archive and the temporary folder. An entry name without '_' throws
     * IndexOutOfBoundsException.
     */
    private fun unzipBookAttachment(book: Book) {
        if (isAttachmentDownloaded(book)) {
            val zipName = lastPathSegment(book.attachment!!)
            val zipPath = downloadDir + File.separator + zipName
            val targetDir = unzipDir + File.separator + book.bookId
            val bookDirPath = bookDir + File.separator + book.bookId

            val files = ZipUtils.unzip(zipPath, targetDir, ZipUtils.decodePassword("ZIP_PASSWORD_PLACEHOLDER"))
            files.forEach { file ->
                val fileName = file.name
                val chapterNameArray = fileName.split("_")
                val localChapterName = chapterNameArray[1] + "." + file.extension
                val toPath = bookDirPath + File.separator + localChapterName
                FileUtils.moveFile(file.absolutePath, toPath)
            }
            // Locked on the repository, like the synchronized savers, so this read-modify-save
            // does not race an updateBookState for the same book.
            synchronized(this) {
                val bookInDb = DBHandler.instance.bookChapterDao.findBookById(book.bookId)
                bookInDb?.apply {
                    attachment = book.attachment
                    hasDownLoad = true
                    download_progress = 100.0
                    DBHandler.instance.bookChapterDao.saveBook(this)
                }
            }
            // 执行完删除压缩包以及解压后的压缩包目录
            FileUtils.deleteFile(zipPath)
            FileUtils.deleteDir(targetDir)
        }
    }

    /**
     * Registers the listener, then fetches current book info. On resultCode 2000 with a result, a
     * stored book with a non-empty attachment gets that attachment and a startBookDownload. A
     * failed response shows its errMsg, an empty attachment shows a fixed message, and a book that
     * is not in the database gets no callback at all.
     */
    fun downloadBook(bookId: Long, listener: BookDownloadListener) {
        synchronized(listenerLock) {
            if (!listeners.contains(listener)) {
                listeners.add(listener)
            }
        }

        // Only one info request runs at a time: a new call disposes the previous one, whose
        // listener then hears nothing more from it.
        downloadDisposable?.takeIf { !it.isDisposed }?.dispose()

        val observable = NetHandler.Inst.fetchBookInfo(bookId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

        observable.subscribeEx<RespBook> {
            apply {
                // The kept disposable is what later calls and cancelDownloads use to stop this
                // request.
                doOnSubscribe { disposable ->
                    downloadDisposable = disposable
                    listener.onDownloadStart(bookId)
                }

                doOnSuccess { bookResponse ->
                    if (bookResponse.resultCode != 2000 || bookResponse.result == null) {
                        listener.onDownloadError(bookId)
                        bookResponse.errMsg?.let {
                            ToastUtils.show(it)
                        }
                    } else {
                        val bookInDb = DBHandler.instance.bookChapterDao.findBookById(bookId)
                        if (bookInDb != null) {
                            if (TextUtils.isEmpty(bookResponse.result.attachment)) {
                                listener.onDownloadError(bookId)
                                ToastUtils.show(ResUtils.getString(R.string.a_00151))
                            } else {
                                bookInDb.attachment = bookResponse.result.attachment
                                startBookDownload(bookInDb)
                            }
                        }
                    }
                }

                onComplete {
                    downloadDisposable?.takeIf { !it.isDisposed }?.dispose()
                }

                doOnError { _ ->
                    listener.onDownloadError(bookId)
                    downloadDisposable?.takeIf { !it.isDisposed }?.dispose()
                }
            }
        }
    }

    /**
     * Shared listener for one downloadChapters batch. downloaded collects each chapter once it is
     * stored, under its own lock, and notifyChaptersComplete fires the callback when its size
     * equals the batch size.
     */
    private inner class ChapterDownloadListener(
        private val chapters: List<Chapter>,
        private val downloaded: MutableList<Chapter>,
        private val listener: ChaptersCallback
    ) : FileDownloadListener() {

        /**
         * Unzips before completed runs, so the md5 check in completed sees the extracted text.
         */
        override fun blockComplete(task: BaseDownloadTask) {
            val index = task.getTag() as Int
            val chapter = chapters[index]
            unzipChapter(chapter)
        }

        override fun completed(task: BaseDownloadTask) {
            val index = task.getTag() as Int
            val chapter = chapters[index]
            if (verifyChapterMd5(chapter)) {
                // 以上条件都通过了，就加到结果列表中
                synchronized(downloaded) {
                    downloaded.add(chapter)
                    notifyChaptersComplete(downloaded, chapters, listener)
                }

            } else {
                // A bad md5 drops the zip and fetches the text from the server instead.
                FileUtils.deleteFile(task.targetFilePath)
                fetchChapterFromNet(chapter, object : Observer<Chapter> {

                    override fun onSubscribe(d: Disposable) {
                    }

                    // Clearing checkMd5 makes later verifyChapterMd5 calls accept this chapter,
                    // because downloadChapters gave it a zipUrl. The fetched chapter t is added
                    // instead of the original, and its content is written to <chapterId>.txt.
                    override fun onNext(t: Chapter) {
                        chapter.checkMd5 = false
                        synchronized(downloaded) {
                            downloaded.add(t)
                            val filePath = bookDir + File.separator + t.bookId + File.separator
                            val fileName = t.chapterId.toString() + ".txt"
                            FileUtils.writeFile(t.content, filePath, fileName)
                            notifyChaptersComplete(downloaded, chapters, listener)
                        }
                    }

                    override fun onError(e: Throwable) {
                        listener.error(e)
                    }

                    override fun onComplete() {
                    }
                })
            }
        }

        /**
         * warn is handled exactly like a failed download.
         */
        override fun warn(task: BaseDownloadTask) {
            error(task, null)
        }

        /**
         * Any failed zip download falls back to the network copy, which is written and counted the
         * same way as in completed.
         */
        override fun error(task: BaseDownloadTask, e: Throwable?) {
            val index = task.getTag() as Int
            val chapter = chapters[index]
            FileUtils.deleteFile(task.targetFilePath)

            fetchChapterFromNet(chapter, object : Observer<Chapter> {
                override fun onSubscribe(d: Disposable) {
                }

                override fun onNext(t: Chapter) {
                    chapter.checkMd5 = false
                    synchronized(downloaded) {
                        downloaded.add(t)
                        val filePath = bookDir + File.separator + t.bookId + File.separator
                        val fileName = t.chapterId.toString() + ".txt"
                        FileUtils.writeFile(t.content, filePath, fileName)
                        notifyChaptersComplete(downloaded, chapters, listener)
                    }
                }

                // A failed fetch leaves the chapter uncounted, so onChaptersLoaded is not called
                // for this batch.
                override fun onError(e: Throwable) {
                    listener.error(e)
                }

                override fun onComplete() {
                }
            })
        }

        override fun paused(task: BaseDownloadTask?, pending: Int, total: Int) {
        }

        override fun pending(task: BaseDownloadTask?, pending: Int, total: Int) {
        }

        override fun progress(task: BaseDownloadTask?, pending: Int, total: Int) {
        }
    }

    // ---- 下载进度通知 ----

    private fun notifyChaptersComplete(downloaded: List<Chapter>, chapters: List<Chapter>, listener: ChaptersCallback) {
        // Compares counts only: the callback fires when downloaded reaches the batch size and gets
        // the original chapters list, not the fetched copies.
        if (downloaded.size == chapters.size) {
            listener.onChaptersLoaded(chapters)
        }
    }

    /**
     * Iterates under the list lock, so listener callbacks run while it is held.
     */
    private fun notifyDownloadProgress(bookId: Long, progress: String) {
        synchronized(listenerLock) {
            listeners.forEach { it.onDownloadProgress(bookId, progress) }
        }
    }

    private fun notifyDownloadSuccess(bookId: Long) {
        synchronized(listenerLock) {
            listeners.forEach { it.onDownloadSuccess(bookId) }
        }
    }

    private fun notifyDownloadError(bookId: Long) {
        synchronized(listenerLock) {
            listeners.forEach { it.onDownloadError(bookId) }
        }
    }

    // ---- 网络获取章节 ----

    private fun fetchChapterFromNet(chapter: Chapter, observer: Observer<Chapter>) {
        // RetryWithDelay(3, 1000) handles failures of the network call. Responses rejected by
        // ChapterResponseFilter emit nothing, so the observer gets only its empty onComplete and
        // that chapter is never counted.
        NetHandler.Inst.fetchChapter(chapter.bookId, chapter.chapterId)
            .retryWhen(RetryWithDelay(3, 1000))
            .compose(LifecycleTransformers.ioMainTransformer())
            .filter(ChapterResponseFilter)
            .map(ChapterResponseMapper(chapter))
            .subscribe(observer)
    }

    /**
     * For English or Spanish, the top-level enContent must be non-empty; for other languages,
     * result.content must be a non-empty list. A null at any level rejects the response.
     */
    private object ChapterResponseFilter : Predicate<ChapterResponse> {
        override fun test(t: ChapterResponse): Boolean {
            val isEnglish = LanguageManager.instance.isEnglishOrSpanish()
            if (isEnglish) {
                val content = t.enContent ?: return false
                if (content.isNotEmpty().not()) {
                    return false
                }
            } else {
                val result = t.result ?: return false
                val content = result.content ?: return false
                if (content.isEmpty()) {
                    return false
                }
            }
            return true
        }
    }

    private class ChapterResponseMapper(private val chapter: Chapter) :
        Function<ChapterResponse, Chapter> {
        /**
         * English or Spanish builds a new Chapter from the ids of the requested one and enContent.
         * Other languages use the first chapter of result.content, which the filter guarantees
         * exists. Either way, source is set to "NET".
         */
        override fun apply(t: ChapterResponse): Chapter {
            val result: Chapter
            val isEnglish = LanguageManager.instance.isEnglishOrSpanish()
            if (isEnglish) {
                result = Chapter()
                result.bookId = chapter.bookId
                result.chapterId = chapter.chapterId
                result.content = t.enContent
            } else {
                result = t.result.content[0]
            }
            result.source = "NET"
            return result
        }

    }

    /**
     * Extracts the zip saved by downloadChapters into the book folder and moves each extracted
     * file onto <chapterId>.txt, then deletes the extracted files and the zip. zipUrl must not be
     * null, which downloadChapters ensures.
     */
    private fun unzipChapter(chapter: Chapter) {
        val zipUrl = chapter.zipUrl
        val zipName = chapter.chapterId.toString() + "_" + lastPathSegment(zipUrl!!)
        val zipPath = bookDir + File.separator + chapter.bookId + File.separator + zipName
        val files = ZipUtils.unzip(zipPath, bookDir + File.separator + chapter.bookId + File.separator, ZipUtils.decodePassword("ZIP_PASSWORD_PLACEHOLDER"))
        files.forEach { file ->
            val filePath = bookDir + File.separator + chapter.bookId + File.separator + chapter.chapterId + ".txt"
            FileUtils.moveFile(file.absolutePath, filePath)
        }
        files.forEach { FileUtils.deleteFile(it.absolutePath) }
        FileUtils.deleteFile(zipPath)
    }

    /**
     * get, and through it createInstance, runs synchronized on the companion, so only one
     * repository is created; getInstance and instance return that same object.
     */
    companion object {
        @Synchronized
        fun get(): BookRepository = createInstance()

        /** The same shared repository, under the names its callers use. */
        @JvmStatic
        fun getInstance(): BookRepository = get()

        val instance: BookRepository
            @JvmName("sharedInstance") get() = get()

        private var INSTANCE: BookRepository? = null

        private fun createInstance(): BookRepository {
            if (INSTANCE == null) {
                INSTANCE = BookRepository()
            }
            return INSTANCE!!
        }
    }
}
