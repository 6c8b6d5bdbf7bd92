/*
 * Describes the Retrofit POST endpoints for shorts. Each wraps its payload in JLHttpBaseResBean
 * and returns an RxJava Observable. City and detail requests send a JLPurchaseCoinRequest body,
 * while the list, recommended-books and action calls send a ShortTrailerReq.
 */
package com.daltedex.literaturemodule.shorts.service;

import com.daltedex.jlpurchase.http.JLHttpBaseResBean;
import com.daltedex.jlpurchase.model.JLPurchaseCoinRequest;
import com.daltedex.literaturemodule.shorts.bean.ShortsCityResult;
import com.daltedex.literaturemodule.shorts.bean.ShortsResult;
import com.daltedex.literaturemodule.shorts.bean.ShortTrailerReq;
import com.daltedex.literaturemodule.shorts.bean.ShortTrailerResp;
import com.daltedex.literaturemodule.shorts.bean.ShortsRcdBooksResp;

import io.reactivex.Observable;

import retrofit2.http.Body;
import retrofit2.http.POST;

public interface ShortsService {
    @POST("a/api/go/joylit/shorts_discover")
    Observable<JLHttpBaseResBean<ShortsCityResult>> fetchShortsCity(@Body JLPurchaseCoinRequest request);

    @POST("a/api/go/joylit/shorts_list")
    Observable<JLHttpBaseResBean<ShortTrailerResp>> fetchShortTrailer(@Body ShortTrailerReq request);

    @POST("a/api/go/joylit/shorts_rcd_books")
    Observable<JLHttpBaseResBean<ShortsRcdBooksResp>> fetchShortRcdBooks(@Body ShortTrailerReq request);

    @POST("a/api/go/joylit/shorts_detail")
    Observable<JLHttpBaseResBean<ShortsResult>> fetchShortAndEpisodes(@Body JLPurchaseCoinRequest request);

    /**
     * Returns ShortTrailerResp, the same response type as fetchShortTrailer.
     */
    @POST("a/api/go/joylit/shorts_action")
    Observable<JLHttpBaseResBean<ShortTrailerResp>> doShortsAction(@Body ShortTrailerReq request);
}
