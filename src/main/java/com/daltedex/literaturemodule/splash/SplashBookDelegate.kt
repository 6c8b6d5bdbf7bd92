/*
 * Manages the splash recommended-book state in AppStateCache.splashBookRecord and saves it after
 * each change. fetchSplashBook sends the ids already shown, writes unknown books to the local
 * repository, then keeps the ids still under the show limit along with the splash config.
 * hasBookToShow picks the first kept id not shown today, and markBookShown records that show. The
 * fetching and noBooksFound flags live only in memory and start false in each process.
 */
package com.daltedex.literaturemodule.splash

import com.daltedex.library.adjust.CampaignConfig as CampAppInfoHelper
import com.daltedex.library.utils.AppStateCache
import com.daltedex.library.utils.rx.RxUtils
import com.daltedex.library.utils.rx.subscribeEx
import com.daltedex.literaturemodule.book.read.readerpage.local.BookRepository
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.data.net.NetHandler
import com.daltedex.literaturemodule.welfare.bean.WelfareBookResult
import io.reactivex.functions.Consumer

/**
 * 开屏推荐书籍的拉取与展示记录管理
 * 每本书每天只在开屏展示一次。
 */
object SplashBookDelegate {

    /**
     * Set while a request is running so overlapping calls return early; it is cleared on both
     * success and error.
     */
    private var fetching = false

    /** 未拉到新书，不再重试，直到 [resetSplashBook] */
    private var noBooksFound = false

    /**
     * 重置书籍记录，并允许重新拉取
     */
    fun resetSplashBook() {
        AppStateCache.splashBookRecord.resetBook()
        AppStateCache.saveSplashBookRecord()
        noBooksFound = false
    }

    /**
     * 过滤掉已展示次数达到上限（默认 3 次）的书籍，
     * 将剩余书籍 id 与开屏配置保存到本地
     */
    private fun saveFetchedBooks(bookResult: WelfareBookResult) {
        val bookShowRecord = AppStateCache.splashBookRecord

        // The limit is 3 when the response has no config or no limit. With a limit of 3, a book
        // shown 3 times is dropped and one shown once is kept.
        val showLimit = bookResult.showConf?.bookShowLimitTimes ?: 3
        val filteredBooks = ArrayList<Book>()
        bookResult.books?.forEach { book ->
            val showTimes = bookShowRecord.sBookShowTimes[book.bookId] ?: 0
            if (showTimes < showLimit) filteredBooks.add(book)
        }
        // When every book is filtered out, nothing is saved, not even the config. noBooksFound
        // also stays false, so a later fetch can try again.
        if (filteredBooks.isEmpty()) return

        bookShowRecord.bBookIdList.addAll(filteredBooks.map { it.bookId })
        bookShowRecord.bNtu = bookResult.ntu

        bookResult.showConf?.let { conf ->
            bookShowRecord.cStartTimes = conf.startTimes
            bookShowRecord.cSkipTime = conf.skipTime
            bookShowRecord.cMediaSkipTime = conf.mediaSkipTime
            bookShowRecord.cBookShowLimit = conf.bookShowLimitTimes
            // Clearing before refilling removes languages from an older config. A null list leaves
            // it empty, which makes hasBookToShow return false.
            bookShowRecord.cSupportLangList.clear()
            conf.splashLangList?.let { bookShowRecord.cSupportLangList.addAll(it) }
        }

        AppStateCache.saveSplashBookRecord()
    }

    /**
     * 标记指定书籍今日已在开屏页展示，并累加其展示次数。
     */
    fun markBookShown(bookId: Long) {
        AppStateCache.splashBookRecord.sTodayShow = true
        // The contains checks keep each id once in both lists, while the count below goes up on
        // every call.
        if (!AppStateCache.splashBookRecord.sShowBooks.contains(bookId)) {
            AppStateCache.splashBookRecord.sShowBooks.add(bookId)
        }
        if (!AppStateCache.splashBookRecord.sTodayShowBooks.contains(bookId)) {
            AppStateCache.splashBookRecord.sTodayShowBooks.add(bookId)
        }
        val showTimes: Int = AppStateCache.splashBookRecord.sBookShowTimes[bookId] ?: 0
        AppStateCache.splashBookRecord.sBookShowTimes[bookId] = showTimes + 1
        AppStateCache.splashBookRecord.resetBook()
        AppStateCache.saveSplashBookRecord()
    }

    /**
     * 检查是否有待展示的书籍
     * 遍历 bBookIdList，找出 todayShowBooks 中没有的第一个 bookId；无则返回 false
     * 同时校验 cSupportLangList：当前语言必须包含在开屏配置语言列表中才允许展示
     */
    fun hasBookToShow(): Boolean {
        val record = AppStateCache.splashBookRecord
        record.bBookIdList.firstOrNull { it !in record.sTodayShowBooks } ?: return false
        // A pending id is not enough; the current language must also be in the saved list. For
        // example, ids [5, 7] with 5 shown today finds 7, yet the result is false if the list is
        // empty.
        return CampAppInfoHelper.getLanguageType() in record.cSupportLangList
    }

    /**
     * 拉取开屏书籍，已展示过的书籍 id 一并上报
     * 正在拉取或已确认无书时直接返回。
     */
    fun fetchSplashBook() {
        if (noBooksFound) return
        val currentRecord = AppStateCache.splashBookRecord
        if (fetching) return
        fetching = true

        // The shown ids are copied into a new list before being sent with the request.
        val shortsHisList = mutableListOf<Long>()
        currentRecord.sShowBooks.let {
            if (it.isNotEmpty()) shortsHisList.addAll(it)
        }

        NetHandler.Inst
            .fetchSplashBooks(shortsHisList, "good_book")
            .doOnNext(SplashBookSaver)
            .compose(RxUtils.schedulerIO2Main())
            .subscribeEx {
                onNext { bookResult ->
                    if (bookResult.books.isNullOrEmpty()) {
                        noBooksFound = true
                    } else {
                        saveFetchedBooks(bookResult)
                    }
                    fetching = false
                }
                onError { fetching = false }
            }
    }

    /**
     * 书籍保存器：将网络返回的、本地数据库中还没有的书籍保存到本地数据库
     */
    private object SplashBookSaver : Consumer<WelfareBookResult> {
        override fun accept(bookResult: WelfareBookResult) {
            bookResult.books?.forEach {
                // Only books missing from the repository are written; stored ones are left as they
                // are.
                if (BookRepository.getInstance().getBookById(it.bookId) == null) {
                    BookRepository.getInstance().updateBookStatus(it)
                }
            }
        }
    }

    /** Same as [resetSplashBook]. */
    fun resetBookState() = resetSplashBook()
}
