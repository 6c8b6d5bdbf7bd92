/*
 * Retrofit endpoint definitions for category browsing, each returning an RxJava Observable that
 * wraps the decoded body in HttpResult. Every request sends a _token query parameter, and the two
 * book listings also send api_version.
 */
package com.daltedex.literaturemodule.book.category;

import com.daltedex.library.net.model.HttpResult;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Query;

public interface CategoryService {

    /**
     * Filtered, paged book listing by gender, classification, word count, finish state and sort
     * order; Retrofit sends the long[] tag_ids as one repeated tag_ids query parameter per
     * element.
     */
    @GET("hiReader/get_book_info_by_tab")
    Observable<HttpResult<CategoryResult>> getBookInfoByTab(
            @Query("_token") String token,
            @Query("gender") int gender,
            @Query("classificationId") int ClassificationID,
            @Query("wordsNum") int WordsNum,
            @Query("bookIsFinished") int bookIsFinished,
            @Query("sortTitle") int sortTitle,
            @Query("page") int page,
            @Query("count") int count,
            @Query("ntu") String ntu,
            @Query("nid") String nid,
            @Query("tag_ids") long[] tag_ids,
            @Query("api_version") String version
    );

    /**
     * Fetches classification groups for one gender as a CategoryLabelResult; only the token and
     * gender are sent.
     */
    @GET("hiReader/classify/groups")
    Observable<HttpResult<CategoryLabelResult>> getBookClassifyGroup(
            @Query("_token") String token,
            @Query("gender") int gender
    );

    /**
     * Audio-book counterpart of the tab query under a different path: the same filters without
     * gender and tag_ids, decoded into the same CategoryResult type.
     */
    @GET("a/fict/fiction_fm/audio_book/query_by_cond")
    Observable<HttpResult<CategoryResult>> getAudioBookInfoByTab(
            @Query("_token") String token,
            @Query("classificationId") int ClassificationID,
            @Query("bookIsFinished") int bookIsFinished,
            @Query("sortTitle") int sortTitle,
            @Query("wordsNum") int WordsNum,
            @Query("page") int page,
            @Query("count") int count,
            @Query("ntu") String ntu,
            @Query("nid") String nid,
            @Query("api_version") String version
    );
}
