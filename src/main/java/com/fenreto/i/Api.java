/*
 * Retrofit interface: each method POSTs its request object as the JSON body to a path relative to
 * the base URL. Nothing is sent until the returned Call is executed or enqueued.
 */
package com.fenreto.i;

import com.cloud.opa.payload.BaseResponse;
import com.cloud.opa.request.AppInfoRequest;
import com.cloud.opa.request.ChannelPushRequest;
import com.cloud.opa.request.NotiConfigRequest;
import com.cloud.opa.request.PushStatusRequest;
import com.fenreto.opa.response.PushResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/** The OPA push server's API, relative to PushChannels.getServerUrl(). */
public interface Api {

    @POST("opa/v1/push/status")
    Call<Void> uploadPushStatus(@Body PushStatusRequest request);

    @POST("opa/v1/noti/config")
    Call<BaseResponse> uploadNotiConfig(@Body NotiConfigRequest request);

    @POST("opa/v1/token/bind")
    Call<BaseResponse> bindToken(@Body ChannelPushRequest request);

    @POST("opa/v1/push/pull")
    Call<PushResponse> pullMessage(@Body AppInfoRequest request);
}
