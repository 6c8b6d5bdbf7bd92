/*
 * Retrofit endpoint definitions for the book store. Each method issues a GET to a path relative to
 * the client's base URL and sends its arguments as query parameters. Each one also emits the
 * parsed HttpResult through an RxJava Observable. Most calls carry the _token parameter first.
 */
package com.daltedex.literaturemodule.book.store.service;

import com.daltedex.library.net.model.HttpResult;
import com.daltedex.literaturemodule.book.store.booklist.BookListResult;
import com.daltedex.literaturemodule.book.store.booklist.NewBookBestRecommendListResult;
import com.daltedex.literaturemodule.book.store.rankv2.bean.NewRankResultV2;
import com.daltedex.literaturemodule.data.net.module.choice.ChoiceBean;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Query;

public interface StoreService {

    /**
     * 获取首頁精選數據
     */
    @GET("hiReader/handpick_info_get")
    Observable<HttpResult<ChoiceBean>> fetchChoice(@Query("_token") String token, @Query("api_version") String apiVersion);


    /**
     * 获取新书好书推荐
     */
    @GET("hiReader/bookcity/new_book/v2/books")
    Observable<HttpResult<NewBookBestRecommendListResult>> fetchNewBookBestRecommend(@Query("_token") String token,
                                                                            @Query("channel_id") int channel_id,
                                                                            @Query("category") int rank_title,
                                                                            @Query("page") int pageNum);


    /**
     * 根据不同类型的榜单分类
     */
    @GET("hiReader/bookcity/booktable")
    Observable<HttpResult<NewRankResultV2>> fetchRankBookTable(@Query("_token") String token,
                                                      @Query("channel_id") int channel_id,
                                                      @Query("label_id") int label_id,
                                                      @Query("rank_title") String rank_title,
                                                      @Query("label_type") int label_type,
                                                      @Query("api_version") String api_version,
                                                      @Query("exp_group") String exp_group
    );



    /**
     * 獲取書單
     */
    @GET("hiReader/book_list_info_get")
    Observable<HttpResult<BookListResult>> fetchBookList(@Query("_token") String token, @Query("book_list_id") String bookListId);

}
