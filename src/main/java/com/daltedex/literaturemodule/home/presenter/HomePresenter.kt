/*
 * Implements the home view's callbacks as background and reporting jobs rather than UI updates.
 * One turns a deep link URL into analytics events, and one reports notification permission once
 * per day as DateTimeUtils judges it. One counts downloaded books on an IO thread, and one
 * refreshes shelf book data from the server. That refresh is an Rx chain: it reads the local book
 * ids, asks BookService for their update info, merges each result into BookRepository through
 * BookUpdateMapper, and publishes to ShelfState how many shelved books have new chapters.
 */
package com.daltedex.literaturemodule.home.presenter

import androidx.core.app.NotificationManagerCompat
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.TypeReference
import com.daltedex.dialer.base.account.AccountUtil
import com.daltedex.dialer.base.baseutil.thread.BackgroundExecutor
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.app.AppMaster
import com.daltedex.library.core2.GlobalConfig
import com.daltedex.library.base.contract.MvpPresenter as IModel
import com.daltedex.library.base.contract.MvpContract as IView
import com.daltedex.library.mvp.presenter.BasePresenter
import com.daltedex.library.bean.DeepLinkUsageBean
import com.daltedex.library.mvp.model.DefaultModel
import com.daltedex.library.net.model.HttpResultFunc
import com.daltedex.library.network.retrofit.RetrofitHolder
import com.daltedex.library.utils.PrefsManager
import com.daltedex.library.utils.StringUtil
import com.daltedex.library.utils.rx.LifecycleTransformers
import com.daltedex.library.utils.rx.subscribeEx
import com.daltedex.literaturemodule.book.BookManager
import com.daltedex.literaturemodule.book.read.readerpage.local.BookRepository
import com.daltedex.literaturemodule.book.shelf.ContinueReadingHelper
import com.daltedex.literaturemodule.book.shelf.ShelfState
import com.daltedex.literaturemodule.data.net.module.book.BookUpdateInfo
import com.daltedex.literaturemodule.data.net.service.BookService
import com.daltedex.literaturemodule.home.view2.HomeView
import com.daltedex.literaturemodule.utils.DateTimeUtils
import io.reactivex.Observable
import io.reactivex.functions.Function
import java.net.URLDecoder

class HomePresenter : BasePresenter<IView, IModel>(), HomeView {

    /**
     * Subclassing TypeReference keeps the List<DeepLinkUsageBean> element type, which erasure
     * would otherwise drop, so fastjson can build DeepLinkUsageBean items from the usage array.
     */
    private class UsageListType : TypeReference<List<DeepLinkUsageBean>>()

    private val bookService: BookService

    init {
        // Each presenter gets one BookService proxy, built from the shared Retrofit instance and
        // used by hideLoading.
        bookService = RetrofitHolder.mRetrofit.create(BookService::class.java)
    }

    /**
     * Reports the size of the downloaded-books list. The repository read happens inside run, which
     * is why showError hands this task to an IO thread.
     */
    private object ShelfCountTask : Runnable {
        override fun run() {
            val downloadedBooks = BookRepository.getInstance().getDownloadedBooks()
            EventReporter.reportValue("shelf_book_number", "key_shelf_book_num", downloadedBooks.size)
        }
    }

    /**
     * Reports deeplink_way with the raw url. When the decoded url contains result=, it also adds
     * every field of the JSON after it. A usage array in that JSON is flattened into key-to-value
     * pairs and sent as path_deeplink before deeplink_way.
     */
    override fun showMessage(url: String) {
        try {
            val clickPath = URLDecoder.decode(url, "utf-8")
            val params = HashMap<String, Any>()
            params["deeplink_url"] = url

            if (!StringUtil.isEmpty(clickPath)) {
               if (clickPath.contains("result=")) {
                    // 取result=之后的json内容
                    val jsonString = clickPath.substring(clickPath.indexOf("result=") + 7)
                    val json = JSON.parseObject(jsonString)
                    // The JSON fields are added after deeplink_url, so a JSON key named
                    // deeplink_url replaces the raw url in the report.
                    params.putAll(json)
                    if (json.containsKey("usage")) {
                        val usage = JSON.parseObject(json.getJSONArray("usage").toJSONString(), UsageListType())
                        val usageParams = HashMap<String, Any>()
                        // When keys repeat, the later usage entry overwrites the earlier one.
                        for (i in usage) {
                            usageParams[i.key] = i.value
                        }
                        EventReporter.reportPath("path_deeplink", usageParams)
                    }
                }
            }

            // This is sent last, so any exception from decoding or parsing jumps to the catch and
            // sends no report at all.
            EventReporter.reportPath("deeplink_way", params)
        } catch (e: Exception) {

        }

    }

    /**
     * Sends the notification permission state only when the stored last-report time is not today
     * according to DateTimeUtils. It then stores the current time, so repeated calls on the same
     * day report only once.
     */
    override fun showLoading() {
        val lastSaveNoti = PrefsManager.getInstance().getLong("last_record_noti_status", 0L)
        if (!DateTimeUtils.isToday(lastSaveNoti)) {
            val notiStatus = NotificationManagerCompat.from(AppMaster.getInstance().mainAppContext).areNotificationsEnabled()
            EventReporter.reportValue("path_noti_status", "status", if (notiStatus) "on" else "off")
            PrefsManager.getInstance().putLong("last_record_noti_status", System.currentTimeMillis())

        }
    }


    /**
     * Ignores its input string. It exists so that reading all local book ids happens inside the Rx
     * chain when the chain is subscribed, not when hideLoading builds it.
     */
    private object ReadingIdsMapper : Function<String, Set<Long>> {
        override fun apply(t: String): Set<Long> {
            val bookRepository = BookRepository.getInstance()
            return bookRepository.getAllBookIds()
        }
    }


    private object BookUpdateMapper : Function<BookUpdateInfo, BookUpdateInfo> {
        override fun apply(t: BookUpdateInfo): BookUpdateInfo {
            return applyUpdateInfo(t)
        }

        /**
         * Mutates and returns the same BookUpdateInfo; a null books list leaves it unchanged.
         * Books the repository does not have skip field merging, but every returned book still
         * passes its off-shelf reading status to BookManager.
         */
        private fun applyUpdateInfo(bookUpdateInfo: BookUpdateInfo): BookUpdateInfo {
            bookUpdateInfo.books?.forEach {
                val bookId = it.bookId
                val bookRepository = BookRepository.getInstance()
                val book = bookRepository.getBookById(bookId)
                if (book != null) {
                    // A missing show status is stored as "0".
                    val showStatus = it.bookShowStatus ?: "0"
                    book.bookShowStatus = showStatus
                    book.bookLatestUpdateTime = it.bookLatestUpdateTime
                    book.weekUpdateWordsNum = it.weekUpdateWordsNum
                    book.isExclusive = it.exclusiveNone
                    // Unlike the three assignments above, the optional fields below overwrite
                    // local values only when the server sends them, so a null keeps the book's
                    // current value.
                    it.bookTitle?.let {
                        book.bookTitle = it
                    }
                    it.bookCoverImage?.let {
                        book.bookCoverImage = it
                    }
                    it.copyrightOwner?.let {
                        book.copyright_owner = it
                    }
                    it.bookBClassificationName?.let {
                        book.bookBClassificationName = it
                    }
                    it.crazyRating?.let {
                        book.rating = it
                    }
                    it.details?.let {
                        book.details = it
                    }
                    val latestChapNum = it.bookChapterNumberNewest
                    if (latestChapNum != null) {
                        // Example: a server count of 120 against a local 118 sets chapterUpdated.
                        // A count of 0, or one equal to the local count, does not set it, but the
                        // server number is still stored. The flag is never cleared here.
                        if (latestChapNum.toInt() > 0 && latestChapNum.toInt() != book.bookChapterNumber) {
                            book.chapterUpdated = true
                        }
                        book.bookChapterNumber = latestChapNum.toInt()
                    }
                    // updateCount grows for every shelved book whose flag is set, including books
                    // flagged by an earlier refresh.
                    if (book.shelfed && book.chapterUpdated) {
                        bookUpdateInfo.updateCount = bookUpdateInfo.updateCount + 1
                    }
                    // Persists each merged book before the next one is processed.
                    bookRepository.updateBookStatus(book)
                }
                BookManager.instance.setBookStatus(bookId, it.offShelfRead)
            }

            return bookUpdateInfo
        }
    }

    /**
     * Step order matters. The ids are read first and sent as a list with the auth token and the
     * bookrack tag. HttpResultFunc unwraps the response before BookUpdateMapper writes to the
     * repository. The subscription is bound to the view's lifecycle.
     */
    override fun hideLoading() {
        Observable.just("")
                .map(ReadingIdsMapper)
                .flatMap {
                    bookService.fetchShelfBookUpdateInfo(AccountUtil.getAuthToken(), "bookrack", it.toList())
                }
                .map(HttpResultFunc())
                .map(BookUpdateMapper)
                .compose(LifecycleTransformers.ioMainTransformer())
                .compose(LifecycleTransformers.bindUntilEvent(getView()))
                .subscribeEx {
                    // Only success is handled, so a failed request leaves the shelf count and the
                    // continue-reading state unchanged.
                    onSuccess {
                        GlobalConfig.instance.setLogEnabled(false)
                        // Assigning value calls LiveData.setValue, which must run on the main
                        // thread.
                        ShelfState.INSTANCE.countLiveData.value = it.updateCount
                        ContinueReadingHelper.refresh()
                    }
                }
    }

    override fun getModelClass(): Class<DefaultModel> {
        return DefaultModel::class.java
    }

    override fun showError() {
        // Runs the counting task through BackgroundExecutor with the IO thread type, keeping the
        // repository read off the caller's thread.
        BackgroundExecutor.execute(ShelfCountTask, null, "", BackgroundExecutor.ThreadType.IO)
    }

}
