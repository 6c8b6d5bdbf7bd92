/*
 * Wraps a Retrofit BookService in one lazily created shared instance. Each method calls an
 * endpoint, mostly with the auth token from AccountUtil. Most methods return an Observable for the
 * caller to subscribe to, and results go through either HttpResultFunc or JLHttpTransformer
 * followed by taking data. queryIP and doVirtualSerial instead subscribe on the io scheduler
 * themselves, retry once and ignore any error.
 */
package com.daltedex.literaturemodule.data.net

import com.daltedex.dialer.base.account.AccountUtil
import com.daltedex.dialer.base.account.user.UserInfoManager
import com.daltedex.jlpurchase.http.JLHttpTransformer
import com.daltedex.jlpurchase.model.JLPurchaseCoinRequest
import com.daltedex.library.adjust.CampaignConfig
import com.daltedex.library.net.model.ActionResult
import com.daltedex.library.net.model.HttpResult
import com.daltedex.library.net.model.HttpResultFunc
import com.daltedex.library.network.retrofit.RetrofitHolder
import com.daltedex.library.utils.LanguageManager
import com.daltedex.library.utils.RetryWithDelay
import com.daltedex.library.utils.rx.subscribeNet
import com.daltedex.literaturemodule.book.category.activate.BookCategoryRequest
import com.daltedex.literaturemodule.book.shelf.ShelfUploadBean
import com.daltedex.literaturemodule.data.net.module.book.ChapterResponse
import com.daltedex.literaturemodule.data.net.module.book.RecommendBooksResult
import com.daltedex.literaturemodule.data.net.module.book.RespBook
import com.daltedex.literaturemodule.data.net.module.book.VirtualSerialRequest
import com.daltedex.literaturemodule.data.net.service.BookService
import com.daltedex.literaturemodule.welfare.bean.WelfareBookResult
import com.google.gson.Gson
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType
import okhttp3.RequestBody
import java.util.HashMap

class NetHandler {

    companion object {
        /**
         * Built on first access under a lock, so concurrent first calls still share one instance
         * and one BookService.
         */
        val Inst by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { NetHandler() }

        /** Java-style accessor for [Inst]. */
        @JvmStatic
        fun getInstance(): NetHandler = Inst
    }

    /**
     * Created once per instance from the shared Retrofit in RetrofitHolder, so all calls use its
     * base URL and client.
     */
    private val bookService: BookService = RetrofitHolder.mRetrofit.create(BookService::class.java)


    fun fetchChapter(bookId : Long, chapterId: Long): Observable<ChapterResponse> {
        // English and Spanish send the ids in a JLPurchaseCoinRequest body to the JL endpoint and
        // unwrap its data. Other languages pass the token, the ids and a fixed 1 to fetchChapter,
        // whose result is returned without unwrapping.
        return if (LanguageManager.isEnglishOrSpanish()) {
            val b = JLPurchaseCoinRequest().apply {
                this.bookId = bookId.toInt()
                this.chapterId = chapterId.toInt()
            }
            bookService.fetchEnChapter(b).compose(JLHttpTransformer()).map { it.data }
        } else {
            bookService.fetchChapter(AccountUtil.getAuthToken(), bookId,chapterId,1)
        }
    }


    // Only queries the IP when none has been stored yet
    fun queryIP(){
        // A stored address makes this a no-op; empty or whitespace-only counts as unset.
        if (CampaignConfig.ipAddress.isBlank()) {
            // On failure it retries once after 2000 ms; a second failure reaches the empty onError
            // and is dropped.
            bookService.queryIP(AccountUtil.getAuthToken()).map(HttpResultFunc())
                    .retryWhen(RetryWithDelay(1, 2000))
                    .subscribeOn(Schedulers.io())
                    .subscribeNet {
                        onSuccess { resp ->
                            CampaignConfig.ipAddress = resp.ip ?: ""

                        }
                        onError { }
                    }
        }
    }

    /**
     * 获取推荐书籍信息
     *
     */
    fun fetchRecommendBooks(): Observable<RecommendBooksResult> {
        return bookService.synBookFromServer(AccountUtil.getAuthToken(), 1).map(HttpResultFunc())
    }


    fun fetchBookInfo(bookId: Long): Observable<RespBook> {
        return bookService.fetchDownLoadBookInfo(AccountUtil.getAuthToken(), bookId)
    }

    /**
     * 书架书籍上报到服务器
     */
    fun uploadShelfBooks(books: ArrayList<ShelfUploadBean>): Observable<ActionResult> {
        // Wraps the list under one key, so the body looks like {"book_info":[...]}; an empty list
        // still sends {"book_info":[]}.
        var map = HashMap<String, Any>()
        map["book_info"] = books
        var reqJson = Gson().toJson(map)
        var body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), reqJson)
        // The version string and the 1 are fixed for every upload.
        return bookService.synBook2Server(AccountUtil.getAuthToken(), "v2", 1, body).map(HttpResultFunc())
    }

    /** Same as [doVirtualSerial]. */
    fun reportVirtualSerial(request: VirtualSerialRequest) = doVirtualSerial(request)

    fun doVirtualSerial(request: VirtualSerialRequest){
        // Fire-and-forget, like queryIP: one retry after 3000 ms, and the result and any error are
        // discarded, so callers get no signal.
        bookService.doVirtualSerial(AccountUtil.getAuthToken(), request).compose(JLHttpTransformer()).map { it.data }
                .retryWhen(RetryWithDelay(1, 3000))
                .subscribeOn(Schedulers.io())
                .subscribeNet {
                    onSuccess {

                    }
                    onError { }
                }
    }

    fun fetchSplashBooks(showBooks:List<Long>,scene: String): Observable<WelfareBookResult>{
        val gender =UserInfoManager.getGender()
        // When no book id is found, 0 is sent in its place.
        val bookId = CampaignConfig.getBookIdOutsideSpecialRange()
        return bookService.fetchSplashBook(AccountUtil.getAuthToken(),
                (gender),
                (scene),
                if (null != bookId) bookId else 0
                , showBooks)
                .map(HttpResultFunc())
    }

    /**
     * 激活推荐书籍
     */
    fun activateRecommendBook(): Observable<WelfareBookResult>{

        // Unwrapped the same way as the English and Spanish chapter path.
        return bookService.activateRcdBook(BookCategoryRequest()).compose(JLHttpTransformer()).map {
            it.data
        }
    }

}
