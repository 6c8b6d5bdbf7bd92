/*
 * Retrofit endpoints that return RxJava Observables wrapped in HttpResult. One fetches the
 * classification list and the other fetches the books for a single classificationId.
 */
package com.daltedex.literaturemodule.book.sort.service;

import com.daltedex.library.net.model.HttpResult;
import com.daltedex.literaturemodule.data.net.module.sort.FetchBookSortResult;
import com.daltedex.literaturemodule.data.net.module.store.FetchRankResult;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Query;

public interface SortContainerService {
    @GET("hiReader/get_completed_classification")
    Observable<HttpResult<FetchBookSortResult>> fetchBookSort(@Query("_token") String token);

    /**
     * The classificationId is sent as an int query parameter alongside the token.
     */
    @GET("hiReader/get_books_by_classificationId")
    Observable<HttpResult<FetchRankResult>> fetchRankBySort(@Query("_token") String token, @Query("classificationId") int classificationId);
}
