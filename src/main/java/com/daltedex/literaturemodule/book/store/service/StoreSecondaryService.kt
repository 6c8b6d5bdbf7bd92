/*
 * Retrofit interface for book-store secondary endpoints, each returning an RxJava Observable of an
 * HttpResult wrapper. Every method sends _token as a query parameter. When a Kotlin caller omits
 * nid, the tag search and ranking calls default it to an MD5 of the account token joined with the
 * current time in milliseconds, so each such call gets a fresh value.
 */
package com.daltedex.literaturemodule.book.store.service

import com.daltedex.dialer.base.account.Account2
import com.daltedex.library.net.model.HttpResult
import com.daltedex.library.utils.MD5Util
import com.daltedex.literaturemodule.book.store.v2.data.StoreCategoryResult
import com.daltedex.literaturemodule.book.store.v2.data.StoreSecondaryData
import com.daltedex.literaturemodule.data.net.module.book.RecommendBooksResult
import com.daltedex.literaturemodule.data.net.module.hottag.HotTagResult
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Query

interface StoreSecondaryService {

    @GET("hiReader/get_books_by_tag_id")
    fun fetchBooksByTagIds(@Query("_token") token: String?, @Query("tag_id") tagId: Int): Observable<HttpResult<HotTagResult>>
    /**
     * Filters by channel, tag, word count, finished state and sort order, and pages with page_num
     * and page_size; Retrofit leaves null values such as channelId or extra out of the query.
     */
    @GET("hiReader/bookcity/tag/search")
    fun searchBookInfoByTag(
            @Query("_token") token: String?,
            @Query("channel_id") channelId: Int?,
            @Query("tag_id") tagId: Int,
            @Query("book_word_num") book_word_num: Int,
            @Query("book_finished") book_finished: Int,
            @Query("sort_title") sort_title: Int,
            @Query("page_num") page_num: Int,
            @Query("page_size") page_size: Int,
            @Query("nid") nid: String? = MD5Util.getMD5(Account2.getToken() + System.currentTimeMillis()),
            @Query("api_version") api_version: String?,
            @Query("extra") extra: String?): Observable<HttpResult<StoreCategoryResult>>

    /**
     * close_ai is sent as 0 unless the caller passes another value.
     */
    @GET("hiReader/bookcity/ranking")
    fun fetchStoreRanking(
            @Query("_token") token: String?,
            @Query("gender") gender: Int,
            @Query("kind") kind: String?,
            @Query("nid") nid: String? = MD5Util.getMD5(Account2.getToken() + System.currentTimeMillis()),
            @Query("api_version") api_version: String?,
            @Query("close_ai") close_ai: Int = 0
    ): Observable<HttpResult<StoreSecondaryData>>

    /**
     * Retrofit repeats the ntu_info parameter once for each element of the array.
     */
    @GET("hiReader/single_novel_recommend/v1")
    fun fetchRecommendBooks(@Query("_token") token: String, @Query("gender") gender: Int, @Query("ntu") ntu: String, @Query("nid") nid: String,
                            @Query("ntu_info") ntuInfo: LongArray?, @Query("count") count: Int):
            Observable<HttpResult<RecommendBooksResult>>
}
