/*
 * Retrofit endpoints for a book's detail and for single-book recommendations, each returning an
 * Observable of HttpResult. The nested Defaults class fills in an omitted page argument before it
 * delegates to the service.
 */
package com.daltedex.literaturemodule.book.detail.service;

import com.daltedex.library.net.model.HttpResult;
import com.daltedex.literaturemodule.data.net.module.book.BookDetailResult;
import com.daltedex.literaturemodule.data.net.module.book.RecommendBooksResult;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Query;

public interface BookDetailService {

    /**
     * Fetches detail for one book id; the version query parameter is passed through exactly as
     * given.
     */
    @GET("hiReader/api/book/detail")
    Observable<HttpResult<BookDetailResult>> fetchBook(
            @Query("_token") String token,
            @Query("book_id") long bookId,
            @Query("version") String version
    );

    /**
     * Recommendations paged by count and a nullable page; Retrofit leaves out a query parameter
     * whose value is null, so a null page sends no page field at all, and ntu_info goes out as
     * repeated parameters.
     */
    @GET("hiReader/single_novel_recommend/v1")
    Observable<HttpResult<RecommendBooksResult>> fetchRecommendBooks(
            @Query("_token") String token,
            @Query("gender") int gander,
            @Query("ntu") String ntu,
            @Query("nid") String nid,
            @Query("ntu_info") long[] ntu_info,
            @Query("count") int count,
            @Query("page") Integer page) ;
// Bridge for Kotlin default arguments: page defaults to null when bit 64 of the mask is set.
final class Defaults {
    public static Observable<HttpResult<RecommendBooksResult>> fetchRecommendBooks(BookDetailService service, String token, int gender, String ntu, String nid, long[] ntuInfo, int count, Integer page, int mask, Object handler) {
        // A non-null handler signals a super call, which is unsupported here and throws.
        if (handler != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: fetchRecommendBooks");
        } else {
            // Example: with mask 64 the page becomes null and is dropped from the request; with
            // mask 0 the caller's page is sent.
            return service.fetchRecommendBooks(token, gender, ntu, nid, ntuInfo, count, (mask & 64) != 0 ? null : page);
        }
    }
}
}
