/*
 * Declares one Retrofit GET whose full address is passed per call, yielding an Observable of
 * SelfAttributionResp.
 */
package com.daltedex.library.adjust.api;

import com.daltedex.library.bean.SelfAttributionResp;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Url;

public interface CampApiService {

    @GET
    Observable<SelfAttributionResp> getSelfAttribution(@Url String url);

}
