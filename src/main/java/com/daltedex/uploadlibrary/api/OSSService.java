/*
 * A Retrofit interface whose single GET call fetches temporary upload credentials. The credentials
 * come wrapped in BaseResponse and are emitted through an RxJava Observable.
 */
package com.daltedex.uploadlibrary.api;

import com.daltedex.library.net.model.BaseResponse;
import com.daltedex.uploadlibrary.entity.RespTSTCredentials;
import com.daltedex.uploadlibrary.oss.common.Constant;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Query;

public interface OSSService {

    /**
     * 获取STS
     */
    @GET(Constant.STS_SERVER_URL)
    Observable<BaseResponse<RespTSTCredentials>> getSTSCredentials(@Query("_token") String token, @Query("api_version") String version);
}
