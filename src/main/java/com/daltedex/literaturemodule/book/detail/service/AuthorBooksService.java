/*
 * Retrofit service with a single GET call for one author's books. It returns an RxJava Observable
 * that emits the parsed HttpResult<AuthorBooksResult>.
 */
package com.daltedex.literaturemodule.book.detail.service;

import com.daltedex.library.net.model.HttpResult;
import com.daltedex.literaturemodule.data.net.module.book.AuthorBooksResult;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Query;

public interface AuthorBooksService {
    /**
     * Each argument is sent as a query parameter under its annotation's name, and Retrofit leaves
     * a null argument out of the URL.
     */
    @GET("hiReader/author")
    Observable<HttpResult<AuthorBooksResult>> fetchAuthorBooks(@Query("_token") String token,
                                                @Query("author_name") String authorName,
                                                @Query("cp_name") String cpName,
                                                @Query("api_version") String apiVersion);

}
