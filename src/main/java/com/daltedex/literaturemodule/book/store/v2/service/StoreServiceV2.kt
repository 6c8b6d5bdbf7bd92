/*
 * Declares the Retrofit GET endpoints for the book-city store screen: the paged city feed,
 * single-novel recommendations, tag-section books and tag ranking books. Each endpoint returns an
 * RxJava Observable of an HttpResult-wrapped payload. Every call sends the caller's _token. The
 * nid and gender values are either passed in or filled by Kotlin default arguments at the moment
 * the method is called.
 */
package com.daltedex.literaturemodule.book.store.v2.service

import com.daltedex.dialer.base.account.Account2
import com.daltedex.dialer.base.account.user.UserInfoManager
import com.daltedex.library.net.model.HttpResult
import com.daltedex.library.utils.MD5Util
import com.daltedex.literaturemodule.book.store.v2.data.BookStoreHotLabelBooksResult
import com.daltedex.literaturemodule.book.store.v2.data.StoreResult
import com.daltedex.literaturemodule.data.net.module.book.RecommendBooksResult
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Retrofit sends a List or LongArray query as one repeated parameter per element, so exp_groups of
 * [a, b] becomes exp_groups=a&exp_groups=b. A null exp_groups in fetchBookCityYouLikeMore is left
 * off the URL. Default arguments are evaluated on each call, so the gender defaults read
 * UserInfoManager.getGender() at that time rather than once.
 */
interface StoreServiceV2 {

    /**
     * The default nid is the MD5 of Account2.getToken() joined with System.currentTimeMillis().
     * Two calls made in different milliseconds therefore send different nid values, even with the
     * same token. close_ai defaults to 0 and extra to an empty string.
     */
    @GET("hiReader/bookcity/v3")
    fun fetchBookCity(
            @Query("_token") token: String,
            @Query("page_num") pageNumber: Int,
            @Query("page_size") pageSize: Int,
            @Query(value = "channel_id") channelId: Int,
            @Query(value = "api_version") apiVersion: String,
            @Query(value = "exp_group") exp_group: String,
            @Query(value = "exp_groups") exp_groups: List<String>,
            @Query(value = "nid") nid: String = MD5Util.getMD5(Account2.getToken() + System.currentTimeMillis()),
            @Query(value = "close_ai") close_ai: Int = 0,
            @Query(value = "gender") sex: Int = UserInfoManager.getGender(),
            @Query(value = "extra") extra: String = ""
    ): Observable<HttpResult<StoreResult>>

    /**推荐猜你喜欢**/
    @GET("hiReader/single_novel_recommend/v1")
    fun fetchBookCityYouLikeMore(
            @Query("_token") token: String,
            @Query(value = "gender") sex: Int,
            @Query(value = "ntu") ntu: String,
            @Query(value = "nid") nid: String,
            @Query(value = "exp_group") exp_group: String,
            @Query(value = "ntu_info") read_books: LongArray,
            @Query(value = "count") count: Int,
            @Query(value = "exp_groups") exp_groups: List<String>? = null,
            @Query(value = "extra") extra: String = ""
    ): Observable<HttpResult<RecommendBooksResult>>

    /**标签推荐书籍**/
    @GET("hiReader/bookcity/v3/section")
    fun fetchRecommendHotTagBooks(
            @Query("_token") token: String,
            @Query(value = "ntu") ntu: String,
            @Query(value = "nid") nid: String,
            @Query(value = "count") count: Int,
            @Query(value = "tag_id") tag_id: Int,
            @Query(value = "class_id") gender_id: Int,
            @Query(value = "gender") sex: Int = UserInfoManager.getGender()
    ): Observable<HttpResult<BookStoreHotLabelBooksResult>>

    /**标签榜单书籍**/
    @GET("hiReader/bookcity/v3/tagRanking")
    fun fetchStoreRankBooks(
            @Query("_token") token: String,
            @Query(value = "ntu") ntu: String,
            @Query(value = "nid") nid: String,
            @Query(value = "tag_id") tag_id: Int,
            @Query(value = "class_id") gender_id: Int,
            @Query(value = "exp_groups") exp_groups: List<String>,
            @Query(value = "gender") sex: Int = UserInfoManager.getGender(),
    ): Observable<HttpResult<BookStoreHotLabelBooksResult>>
}
