/*
 * Declares the account HTTP calls as Retrofit POST endpoints, each returning an RxJava Observable
 * that sends its request only when subscribed. Login, logout and unsubscribe use absolute URLs and
 * return LoginResponse. The other calls use paths relative to the Retrofit base URL and wrap their
 * results in JLHttpBaseResBean.
 */
package com.daltedex.literaturemodule.user.account.service;

import com.daltedex.dialer.base.account.user.UserInfoResult;
import com.daltedex.jlpurchase.http.JLHttpBaseResBean;
import com.daltedex.jlpurchase.model.JLPurchaseCoinRequest;
import com.daltedex.literaturemodule.user.account.bean.DeleteRequest;
import com.daltedex.literaturemodule.user.account.bean.LoginRequest;
import com.daltedex.literaturemodule.user.account.bean.LoginResponse;

import io.reactivex.Observable;

import retrofit2.http.Body;
import retrofit2.http.POST;

public interface AccountService {
    /**
     * Uses the coin request type as its body, as kickOffOther and queryUserInfo do.
     */
    @POST("a/api/go/bookhub/user_assets_remove")
    Observable<JLHttpBaseResBean<Object>> assetMigration(@Body JLPurchaseCoinRequest jLPurchaseCoinRequest);

    @POST("a/api/s/login/kick_off_others")
    Observable<JLHttpBaseResBean<Object>> kickOffOther(@Body JLPurchaseCoinRequest jLPurchaseCoinRequest);

    @POST("https://ap.storyservice.example/i/auth/login/v3")
    Observable<LoginResponse> loginToServer(@Body LoginRequest loginRequest);

    /**
     * Sends no body, so the request carries nothing beyond the POST itself.
     */
    @POST("https://ap.storyservice.example/i/auth/logout/v3")
    Observable<LoginResponse> logoutToServer();

    @POST("a/api/go/login/query_user_info")
    Observable<JLHttpBaseResBean<UserInfoResult>> queryUserInfo(@Body JLPurchaseCoinRequest jLPurchaseCoinRequest);

    @POST("https://ap.storyservice.example/i/auth/unsubscribe/v3")
    Observable<LoginResponse> unsubscribeToServer();

    @POST("a/api/go/login/unsubscribe_user_info")
    Observable<JLHttpBaseResBean<Object>> unsubscribeUserInfo(@Body DeleteRequest deleteRequest);

    /**
     * Sends the user info object itself as the body and gets a UserInfoResult back.
     */
    @POST("a/api/go/login/update_user_info")
    Observable<JLHttpBaseResBean<UserInfoResult>> updateUserInfo(@Body UserInfoResult userInfoResult);
}
