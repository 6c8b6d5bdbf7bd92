/*
 * Exposes the shelf service as suspend calls that each send the current auth token: reading a
 * shelf cache by key, uploading the local shelf as JSON, pulling the server's shelf and fetching
 * update info for book ids. Each call bridges a continuation-passing Retrofit method through
 * suspendCoroutineUninterceptedOrReturn, so it either returns at once or resumes the caller when
 * the reply arrives.
 */
package com.daltedex.literaturemodule.book.shelf.model

import com.daltedex.dialer.base.account.AccountUtil
import com.daltedex.library.net.model.ActionResult as EmptyResult
import com.daltedex.library.net.model.HttpResult
import com.daltedex.library.network.RetrofitClient
import com.daltedex.library.utils.LanguageManager
import com.daltedex.literaturemodule.book.shelf.ShelfUploadBean
import com.daltedex.literaturemodule.data.net.module.book.BookUpdateInfo
import com.daltedex.literaturemodule.data.net.module.book.RecommendBooksResult
import com.daltedex.literaturemodule.data.net.module.shelfcache.ShelfCacheResult
import com.daltedex.literaturemodule.global.logger.Logger
import com.google.gson.Gson
import okhttp3.MediaType
import okhttp3.RequestBody
import java.text.SimpleDateFormat
import java.util.HashMap
import java.util.Locale
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

class ShelfTabRepository {

    private val service : ShelfTabService =
        RetrofitClient.mRetrofit.create(ShelfTabService::class.java)

    suspend fun fetchShelfCache(cacheKey : String) : HttpResult<ShelfCacheResult> {
        // The service is a Java interface in continuation-passing form; Retrofit runs it as a suspend call.
        return suspendCoroutineUninterceptedOrReturn { service.fetchShelfBooksRemoveCache(AccountUtil.getAuthToken(), cacheKey, it) }
    }

    suspend fun uploadShelf(list : ArrayList<ShelfUploadBean>) : HttpResult<EmptyResult>{
        // The list goes under "book_info", so the body is a JSON object whose book_info array
        // holds each bean as Gson serializes it.
        val map = HashMap<String, Any>()
        map["book_info"] = list
        val info = Gson().toJson(map)
        Logger.logDebug("Shelf update ", "info = $info")
        val requestBody : RequestBody =
            RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"), info)

        return suspendCoroutineUninterceptedOrReturn { service.synBook2Server(AccountUtil.getAuthToken(), "v2", 1, requestBody, it) }
    }

    suspend fun synBookFromServer() : HttpResult<RecommendBooksResult>{
        val result: HttpResult<RecommendBooksResult> = suspendCoroutineUninterceptedOrReturn { service.synBookFromServer(AccountUtil.getAuthToken(), 1, it) }
        
        val books = result.result?.books
        // Only English or Spanish locales get the time fallback, and a missing or empty book list
        // skips it.
        if (books != null && books.isNotEmpty() && LanguageManager.instance.isEnglishOrSpanish()) {
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT)
            books.forEach { book ->
                if (book.lastReadTime == 0L && !book.mLastReadTime.isNullOrEmpty()) {
                    try {
                        book.lastReadTime = dateFormat.parse(book.mLastReadTime!!)?.time ?: 0L
                    } catch (e: Exception) {
                        // 无法解析的时间保持不变
                    }
                }
            }
        }
        return result
    }

    suspend fun fetchBooksByIds(ids: List<Long>) : HttpResult<BookUpdateInfo> {
        return suspendCoroutineUninterceptedOrReturn { service.fetchShelfBookUpdateInfo(AccountUtil.getAuthToken(), "bookrack", ids, it) }
    }
}
