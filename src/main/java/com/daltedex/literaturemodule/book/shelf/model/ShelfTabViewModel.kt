/*
 * Builds the bookshelf list and publishes it to observers. Until the "book_shelf_syn_ready"
 * preference is set, a load first pulls the server shelf and merges it into the local store; later
 * loads use local data only. buildShelfList combines downloaded books with, when audio is enabled,
 * audio shelf books ordered by time. The result is copied into shelfBooks under its lock, and a
 * further copy is posted through the live event. Metadata refresh and cache removal call the
 * server with the current shelf ids, update or delete local records, and then reload.
 */
package com.daltedex.literaturemodule.book.shelf.model

import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.ezalter.EzUtil
import com.daltedex.library.utils.PrefsManager
import com.daltedex.library.utils.SingleLiveEvent
import com.daltedex.literaturemodule.book.BookManager
import com.daltedex.literaturemodule.book.read.readerpage.local.BookRepository
import com.daltedex.literaturemodule.book.shelf.ShelfUploadBean
import com.daltedex.literaturemodule.book.shelf.presenter.AutoDownloadManager
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.data.db.entity.BookExtra
import com.daltedex.literaturemodule.data.net.module.book.BookUpdateInfo
import com.daltedex.literaturemodule.data.net.module.book.RecommendBooksResult
import com.daltedex.literaturemodule.data.net.module.shelfcache.ShelfCacheResult
import com.daltedex.literaturemodule.user.mine.record.ReadingRecordManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

class ShelfTabViewModel : BaseViewModel() {

    // 书架加载后是否已同步阅读记录
    private var shelfLoaded = false
    // 记录书籍数据 加载中 防止 唤起时重复请求
    private var loading = false
    // 记录书籍缓存 移除中 防止 唤起时重复请求
    private var cacheRemoving = false

    /**
     * Lazily created single-shot event; every post receives a fresh copy of shelfBooks, never the
     * list itself.
     */
    private val shelfBooksLiveData by lazy {
        SingleLiveEvent<List<Book>>()
    }
    /**
     * Written on the IO dispatcher and read on the UI side, so writers and id collectors take its
     * lock.
     */
    private val shelfBooks: MutableList<Book> = ArrayList()
    private val repository by lazy {
        ShelfTabRepository()
    }

    private fun buildShelfList(): MutableList<Book> {
        val books = ArrayList<Book>()
        // Downloaded books keep the order the repository returns; only audio entries are placed by
        // time.
        books.addAll(BookRepository.getInstance().getDownloadedBooks())
        if (EzUtil.isAudioEnabled()) {
            val audioShelfBooks = BookRepository.getInstance().getShelfBooks()
            // Example: downloaded times [500, 300, 100] and an audio book heard at 400. The first
            // smaller time is at i=1, so the list becomes [500, 400, 300, 100]. An audio time of
            // 50 finds no smaller entry and is appended.
            audioShelfBooks.forEach {
                it.showAudioRecord = true
                // 按最近阅读/收听时间插入到第一个更早的书籍之前
                var index = -1
                for (i in 0 until books.size) {
                    val tempBook = books[i]
                    // Audio entries inserted earlier are compared by their listen time, and all
                    // other entries by their read time.
                    val tempLastTime = if (tempBook.showAudioRecord) tempBook.lastListenTime else tempBook.lastTime
                    if (it.lastListenTime > tempLastTime) {
                        index = i
                        break
                    }
                }
                if (index >= 0) {
                    books.add(index, it)
                } else {
                    books.add(it)
                }
            }
        }
        return books
    }

    fun syncShelf2Server() {

        // Nothing is uploaded until a server pull has merged successfully and set this flag.
        if (!PrefsManager.getInstance().getBoolean("book_shelf_syn_ready", false)) return

        launchUI {
            withContext(Dispatchers.IO) {
                try {
                    val books = BookRepository.getInstance().getDownloadedBooks()
                    val shelfBooks = ArrayList<ShelfUploadBean>()
                    for (book in books) {
                        val id = book.bookId
                        val ntuSrc = book.bookDBExtra?.ntuSrc
                        val addShelfType = book.bookDBExtra?.addShelfType ?: 0
                        // The shelf type is sent as a string and becomes "0" when the book has no
                        // extra record.
                        shelfBooks.add(ShelfUploadBean(id, ntuSrc, "" + addShelfType))
                    }
                    // Any failure is swallowed, and nothing is reported back to the UI.
                    repository.uploadShelf(shelfBooks).code
                } catch (e: Exception) {
                }
            }
        }
    }

    fun syncShelfFromServer() {
        launchUI {
            val list = withContext(Dispatchers.IO) {
                try {
                    val result = repository.synBookFromServer()
                    // A response counts as successful when either of its code fields is 2000.
                    if (2000 == result.code || 2000 == result.resultCode) {
                        // The flag is written after the merge, so it stays unset if the merge
                        // throws. Once it is set, loadShelfBooks no longer pulls from the server.
                        val bookData = result.result as RecommendBooksResult
                        mergeServerShelf(bookData)
                        PrefsManager.getInstance().putBoolean("book_shelf_syn_ready", true)
                        // Clearing this makes the next loadShelfBooks sync reading records again
                        // against the merged shelf.
                        shelfLoaded = false
                        ReadingRecordManager.clearSyncing()

                        val list = buildShelfList()
                        list
                    } else null
                } catch (e: Exception) {
                    null
                }
            }
            // A null list means the pull failed or was rejected, so observers keep their previous
            // value.
            if (list != null) {
                synchronized(shelfBooks) {
                    shelfBooks.clear()
                    shelfBooks.addAll(list)
                }
                val liveDataBooks = ArrayList<Book>()
                liveDataBooks.addAll(shelfBooks)
                getFinallyLiveData().value = liveDataBooks
            }
        }
    }

    /**
     * Server books are marked shelfed and given a new BookExtra with their ntuSrc and shelf type.
     * Downloaded books that the server list does not contain, by equals, are then appended, and
     * everything is saved in one call. Example: server [A, B] and local [B, C] saves [A, B, C],
     * with B taking the server's copy.
     */
    private fun mergeServerShelf(todos: RecommendBooksResult?) {
        val list = mutableListOf<Book>()
        // The list holds the same Book objects as the server result, so the changes below are
        // included in the save.
        list.addAll(todos!!.books)
        todos?.books?.let {
            for (book in it) {
                book.shelfed = true
                val extra = BookExtra()
                extra.ntuSrc = book.ntuSrc
                if (book.addShelfTypeNew != null) {
                    try {
                        // A non-numeric value leaves addShelfType at the BookExtra default.
                        extra.addShelfType = Integer.parseInt(book.addShelfTypeNew)
                    } catch (e: Exception) {

                    }
                }
                book.bookDBExtra = extra
            }
        }
        val downloadedBooks = BookRepository.getInstance().getDownloadedBooks()
        for (book in downloadedBooks) {
            if (!todos!!.books.contains(book)) {
                list.add(book)
            }
        }
        if (list.isNotEmpty()) {
            BookRepository.getInstance().saveBooks(list)
        }
    }

    fun loadShelfBooks() {
        // The guard is checked and set on the calling thread and cleared only at the end of the
        // coroutine, so calls made while a load runs do nothing.
        if (loading) return
        loading = true
        launchUI {
            withContext(Dispatchers.IO) {
                try {
                    val shelfSynReady = PrefsManager.getInstance().getBoolean("book_shelf_syn_ready", false)
                    // The server pull runs only until the flag is set once. After that, loads read
                    // local data only.
                    if (!shelfSynReady) {
                        try {
                            val result = repository.synBookFromServer()
                            if (2000 == result.code || 2000 == result.resultCode) {
                                val bookData = result.result as RecommendBooksResult
                                mergeServerShelf(bookData)
                                PrefsManager.getInstance().putBoolean("book_shelf_syn_ready", true)
                                shelfLoaded = false
                                ReadingRecordManager.clearSyncing()
                            }
                        } catch (e: Exception) {

                        }
                    }
                    // The rebuild has its own try, so a failed pull still lets the local shelf
                    // load.
                    try {
                        val list = buildShelfList()
                        synchronized(shelfBooks) {
                            shelfBooks.clear()
                            shelfBooks.addAll(list)
                        }
                    } catch (e: Exception) {
                    }
                } catch (e: Exception) {
                }
            }
            // Reading records sync once after a pull or the first load, and only after shelfBooks
            // has been rebuilt.
            if (!shelfLoaded) {
                ReadingRecordManager.syncRecords()
                shelfLoaded = true
            }

            val list = ArrayList<Book>()
            list.addAll(shelfBooks)
            getFinallyLiveData().value = list

            loading = false
        }
    }

    fun fetchShelfBookUpdateInfo() {
        launchUI {
            // After the IO block, loadShelfBooks runs whether the refresh succeeded or failed.
            val updateBooks = withContext(Dispatchers.IO) {
                try {
                    val bookIds = ArrayList<Long>()
                    synchronized(shelfBooks) {
                        for (book in shelfBooks) {
                            // Ids are deduplicated, so a book that appears both as downloaded and
                            // as audio is requested once.
                            if (!bookIds.contains(book.bookId)) {
                                bookIds.add(book.bookId)
                            }
                        }
                    }
                    //网络请求传入的bookId是book的bookId
                    val result = repository.fetchBooksByIds(bookIds)
                    if (2000 == result.code || 2000 == result.resultCode) {
                        val bookData = result.result as BookUpdateInfo
                        val updateBooks = bookData.books ?: emptyList()

                        //更新书架书籍信息
                        for (bookUpdateItem in updateBooks) {
                            // Books missing locally skip the database update, but BookManager
                            // still receives their status.
                            val bookId = bookUpdateItem.bookId
                            val book = BookRepository.getInstance().getBookById(bookId)
                            if (book != null) {
                                // A missing show status is stored as "0".
                                book.bookShowStatus = bookUpdateItem.bookShowStatus ?: "0"
                                book.bookLatestUpdateTime = bookUpdateItem.bookLatestUpdateTime
                                book.weekUpdateWordsNum = bookUpdateItem.weekUpdateWordsNum
                                book.isExclusive = bookUpdateItem.exclusiveNone
                                // Optional text fields overwrite the stored value only when the
                                // server sends one.
                                bookUpdateItem.bookTitle?.let {
                                    book.bookTitle = it
                                }
                                bookUpdateItem.bookCoverImage?.let {
                                    book.bookCoverImage = it
                                }
                                bookUpdateItem.copyrightOwner?.let {
                                    book.copyright_owner = it
                                }
                                bookUpdateItem.bookBClassificationName?.let {
                                    book.bookBClassificationName = it
                                }
                                bookUpdateItem.crazyRating?.let {
                                    book.rating = it
                                }
                                bookUpdateItem.details?.let {
                                    book.details = it
                                }

                                val newChapterNumber = bookUpdateItem.bookChapterNumberNewest
                                if (newChapterNumber != null) {
                                    val newChapterNum = newChapterNumber.toInt()
                                    // Example: stored 120 and server 125 sets chapterUpdated and
                                    // stores 125. A server value of 0 stores 0 but leaves the flag
                                    // unchanged.
                                    if (newChapterNum > 0 && newChapterNum != book.bookChapterNumber) {
                                        book.chapterUpdated = true
                                    }
                                    book.bookChapterNumber = newChapterNum
                                }
                                book.isAutoDownload = bookUpdateItem.autoDownload
                                //修改数据库
                                BookRepository.getInstance().updateBookStatus(book)
                                //加入自动下载列表，等待自动下载
                                if (bookUpdateItem.autoDownload == 1) {
                                    // The book is queued only after its updated status has been
                                    // written to the database.
                                    AutoDownloadManager.addPendingBook(book)
                                }
                            }
                            //更新BookManager中书籍信息
                            BookManager.instance.setBookStatus(bookId, bookUpdateItem.offShelfRead)
                        }
                        (result.result as BookUpdateInfo).books
                    } else null
                } catch (e: Exception) {
                    null
                }
            }

            //重新加载数据
            loadShelfBooks()
        }
    }

    fun fetchRemoveCache(needReload: Boolean) {
        // This guard has the same single-flight rule as loading, but it is cleared even when no
        // reload follows.
        if (cacheRemoving) return

        cacheRemoving = true
        launchUI {
            withContext(Dispatchers.IO) {
                try {
                    val bookIds = ArrayList<Long>()
                    synchronized(shelfBooks) {
                        for (book in shelfBooks) {
                            if (!bookIds.contains(book.bookId)) {
                                bookIds.add(book.bookId)
                            }
                        }
                    }
                    // The ids are sent as a JSON array string, for example ids 12 and 34 become
                    // "[12,34]".
                    val request = JSONArray(bookIds).toString()
                    val cacheResult = repository.fetchShelfCache(request)
                    if (2000 == cacheResult.code || 2000 == cacheResult.resultCode) {
                        val data = cacheResult.result as ShelfCacheResult
                        val removeCacheIds = data.removeBookIdList
                        if (removeCacheIds != null && removeCacheIds.size > 0) {
                            // Chapters are removed before their books, for every id the server
                            // lists.
                            BookRepository.getInstance().removeChapters(removeCacheIds)
                            BookRepository.getInstance().removeBooks(removeCacheIds)
                        }
                    }
                } catch (e: Exception) {

                }
            }
            if (needReload) {
                // loadShelfBooks only launches its work, so cacheRemoving is cleared before the
                // reload finishes.
                loadShelfBooks()
            }
            cacheRemoving = false
        }

    }

    fun getFinallyLiveData() = shelfBooksLiveData

    fun hasShelfBooks(): Boolean {
        // Reads the size without taking the lock, so the answer reflects the last completed
        // rebuild.
        return shelfBooks.isNotEmpty()
    }

    fun reportShelfBookCount(isAdd: Boolean, effectCount: Int) {
        // The count is taken before the shelf changes. Example: 10 books, adding 2 reports 12, and
        // removing 3 reports 7.
        val shelfBookCount = if (isAdd) shelfBooks.size + effectCount else shelfBooks.size - effectCount
        EventReporter.reportValue("shelf_book_number", "key_shelf_book_num", shelfBookCount)
    }

}
