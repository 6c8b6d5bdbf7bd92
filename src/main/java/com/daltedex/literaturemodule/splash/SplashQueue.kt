/*
 * Lists the splash page types. needShow asks each type's delegate whether its splash may appear,
 * and getFragment builds the matching fragment. The two book types always give BookSplashFragment
 * a Book, falling back to an empty one. SPLASH_BOOK picks its id by the same rule as
 * SplashBookDelegate.hasBookToShow.
 */
package com.daltedex.literaturemodule.splash

import androidx.annotation.WorkerThread
import com.daltedex.library.utils.AppStateCache
import com.daltedex.literaturemodule.book.read.readerpage.local.BookRepository
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.splash.camp.CampBookDelegate
import com.daltedex.literaturemodule.splash.fragment.ActFestivalSplashFragment
import com.daltedex.literaturemodule.splash.fragment.BaseSplashFragment
import com.daltedex.literaturemodule.splash.fragment.BookSplashFragment
import com.daltedex.literaturemodule.splash.fragment.PurchaseActSplashFragment
import com.daltedex.literaturemodule.utils.Ntu
import com.daltedex.literaturemodule.welfare.delegate.PurchaseActDelegate
import com.daltedex.literaturemodule.welfare.festival.ActFestivalDelegate

/**
 * 开屏页类型队列
 */
enum class SplashQueue {
    /** 节日活动开屏 */
    ACT_FESTIVAL,
    /** 限时购买活动开屏页，截止时间前展示 */
    PURCHASE_ACT,
    /** 活动书籍开屏 */
    CAMP_BOOK,
    /** 推荐书籍开屏 */
    SPLASH_BOOK;

    /**
     * 构建对应的开屏 Fragment（需在后台线程调用，书籍分支会访问 BookRepository）
     */
    @WorkerThread
    fun getFragment(): BaseSplashFragment = when (this) {
        ACT_FESTIVAL -> ActFestivalSplashFragment()
        PURCHASE_ACT -> PurchaseActSplashFragment()
        CAMP_BOOK -> {
            // A locally stored book is used first. Otherwise one is built from the camp bean's id,
            // title, description and cover, and an empty Book is used when there is no camp info.
            var book = CampBookDelegate.getSplashInfo()?.let { campBean ->
                BookRepository.getInstance().getBookById(campBean.bookId)
                    ?: Book().apply {
                        bookId = campBean.bookId
                        bookTitle = campBean.bookTitle
                        bookDesc = campBean.bookDesc
                        bookCoverImage = campBean.bookCoverUrl
                    }
            }
            if (book == null) {
                book = Book()
            }
            val ntu = Ntu.getCampBookNtu()
            BookSplashFragment(true, book, ntu)
        }
        SPLASH_BOOK -> {
            val bookRecord = AppStateCache.splashBookRecord
            // Uses the ntu saved with the fetched books, or the camp ntu when none was saved.
            val ntu = bookRecord.bNtu ?: Ntu.getCampBookNtu()
            // With no id left to show, 0L is looked up, and an empty Book is passed if nothing
            // matches.
            val bookId = bookRecord.bBookIdList.firstOrNull { it !in bookRecord.sTodayShowBooks } ?: 0L
            var book = BookRepository.getInstance().getBookById(bookId)
            if (book == null) {
                book = Book()
            }
            // The saved skip time is passed as the fragment's timeout.
            val timeout = bookRecord.cSkipTime
            BookSplashFragment(false, book, ntu, timeout)
        }
    }

    /**
     * 检查当前队列项是否有效（需要展示的条件是否满足）
     */
    fun needShow(): Boolean = when (this) {
        ACT_FESTIVAL -> ActFestivalDelegate.cachedSplashBean?.isValid() ?: false
        PURCHASE_ACT -> {
            val cached = PurchaseActDelegate.getCachedSplash()
            // The end is inclusive: a splash whose lastTimestamp equals the current millisecond
            // time still shows.
            cached != null && System.currentTimeMillis() <= cached.lastTimestamp
        }
        CAMP_BOOK -> CampBookDelegate.getSplashInfo()?.canShow() ?: false
        SPLASH_BOOK -> SplashBookDelegate.hasBookToShow()
    }
}
