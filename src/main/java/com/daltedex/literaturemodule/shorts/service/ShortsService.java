package com.daltedex.literaturemodule.shorts.service;

import com.daltedex.jlpurchase.http.JLHttpBaseResBean;
import com.daltedex.jlpurchase.model.JLPurchaseCoinRequest;
import com.daltedex.literaturemodule.shorts.bean.ShortsCityResult;
import com.daltedex.literaturemodule.shorts.bean.ShortsResult;
import com.daltedex.literaturemodule.shorts.bean.ShortTrailerReq;
import com.daltedex.literaturemodule.shorts.bean.ShortTrailerResp;
import com.daltedex.literaturemodule.shorts.bean.ShortsRcdBooksResp;

import io.reactivex.l;

import retrofit2.http.Body;
import retrofit2.http.POST;

public interface ShortsService {
    @POST("a/api/go/joylit/shorts_discover")
    l<JLHttpBaseResBean<ShortsCityResult>> fetchShortsCity(@Body JLPurchaseCoinRequest request);

    @POST("a/api/go/joylit/shorts_list")
    l<JLHttpBaseResBean<ShortTrailerResp>> fetchShortTrailer(@Body ShortTrailerReq request);

    @POST("a/api/go/joylit/shorts_rcd_books")
    l<JLHttpBaseResBean<ShortsRcdBooksResp>> fetchShortRcdBooks(@Body ShortTrailerReq request);

    @POST("a/api/go/joylit/shorts_detail")
    l<JLHttpBaseResBean<ShortsResult>> fetchShortAndEpisodes(@Body JLPurchaseCoinRequest request);

    @POST("a/api/go/joylit/shorts_action")
    l<JLHttpBaseResBean<ShortTrailerResp>> doShortsAction(@Body ShortTrailerReq request);
}
