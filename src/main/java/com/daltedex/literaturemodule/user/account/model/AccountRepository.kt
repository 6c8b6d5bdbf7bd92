/*
 * Turns account operations into calls on a Retrofit-created AccountService and returns the
 * resulting RxJava Observables without subscribing to them. Query, profile update and asset
 * migration streams are passed through JLHttpTransformer via compose. Login, logout and both
 * unsubscribe calls return the raw service stream.
 */
package com.daltedex.literaturemodule.user.account.model

import com.daltedex.dialer.base.account.user.UserInfoResult
import com.daltedex.jlpurchase.http.JLHttpBaseResBean
import com.daltedex.jlpurchase.http.JLHttpTransformer
import com.daltedex.jlpurchase.model.JLPurchaseCoinRequest
import com.daltedex.library.net.retrofit.RetrofitHolder
import com.daltedex.literaturemodule.user.account.bean.DeleteRequest
import com.daltedex.literaturemodule.user.account.bean.LoginPlatUserInfo
import com.daltedex.literaturemodule.user.account.bean.LoginPlatform
import com.daltedex.literaturemodule.user.account.bean.LoginRequest
import com.daltedex.literaturemodule.user.account.bean.LoginResponse
import com.daltedex.literaturemodule.user.account.service.AccountService
import io.reactivex.Observable

object AccountRepository {

    /**
     * Created once, when the object is first accessed, from the shared RetrofitHolder.mRetrofit
     * instance.
     */
    private val api: AccountService = RetrofitHolder.mRetrofit.create(AccountService::class.java)

    fun login(loginPlatform: LoginPlatform, userInfo: LoginPlatUserInfo): Observable<LoginResponse> {
        // The platform's authName and the third-party token form the request body; trdToken must
        // already be set, because !! throws NullPointerException when it is null.
        val operation = LoginRequest(loginPlatform.authName, userInfo.trdToken!!)
        return api.loginToServer(operation)
    }

    fun unsubscribeUser(userId: String): Observable<JLHttpBaseResBean<Any>> {
        return api.unsubscribeUserInfo(DeleteRequest(userId))
    }


    /**
     * 注销用户
     */
    fun unsubscribe(): Observable<LoginResponse> {
        return api.unsubscribeToServer()
    }

    fun queryUserInfo(): Observable<JLHttpBaseResBean<UserInfoResult>> {
        // A default JLPurchaseCoinRequest with no fields set is sent as the query body.
        return api.queryUserInfo(JLPurchaseCoinRequest()).compose(JLHttpTransformer())
    }

    fun logout(): Observable<LoginResponse> {
        return api.logoutToServer()
    }

    fun updateUserInfo(loginUser: UserInfoResult): Observable<JLHttpBaseResBean<UserInfoResult>> {
        return api.updateUserInfo(loginUser).compose(JLHttpTransformer())
    }

    fun migrateAssets(token: String): Observable<JLHttpBaseResBean<Any>> {
        // A fresh request carries only the migration token, assigned inside apply before the call
        // is made.
        return api.assetMigration(JLPurchaseCoinRequest().apply {
            this.migrationToken = token
        }).compose(JLHttpTransformer())
    }
}
