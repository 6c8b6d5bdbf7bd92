/*
 * Runs a third-party sign-in (Google or Facebook) and the server steps that follow it. login
 * replaces the current PlatformLoginHandler with a new one whose callback sends the platform user
 * to AccountRepository, stores the resulting user info, tells the view, then chains a report step,
 * a user-data sync and an asset migration. Each of these steps starts only from the previous
 * step's callback. The loginApi handler and the active flag are shared state: destroy clears both,
 * and onActivityResult must be forwarded so the handler can receive its result.
 */
package com.daltedex.literaturemodule.user.account.presenter

import android.app.Activity
import android.content.Intent
import com.daltedex.dialer.base.account.Account2
import com.daltedex.dialer.base.account.user.UserInfoManager
import com.daltedex.dialer.base.account.user.UserInfoResult
import com.daltedex.jlpurchase.http.JLHttpException
import com.daltedex.library.base.contract.MvpPresenter
import com.daltedex.library.mvp.model.DefaultModel
import com.daltedex.library.mvp.presenter.BasePresenter
import com.daltedex.library.utils.rx.LifecycleTransformers
import com.daltedex.library.utils.rx.RxUtils
import com.daltedex.library.utils.rx.subscribeEx
import com.daltedex.literaturemodule.user.account.bean.LoginPlatUserInfo
import com.daltedex.literaturemodule.user.account.bean.LoginPlatform
import com.daltedex.literaturemodule.user.account.bean.LoginResponse
import com.daltedex.literaturemodule.user.account.bean.ValueHolder
import com.daltedex.literaturemodule.user.account.login.LoginListener
import com.daltedex.literaturemodule.user.account.login.ILoginPresenter
import com.daltedex.literaturemodule.user.account.model.AccountRepository
import com.daltedex.literaturemodule.user.account.platform.FacebookLoginImpl
import com.daltedex.literaturemodule.user.account.platform.GoogleLoginImpl
import com.daltedex.literaturemodule.user.account.platform.LoginPlatformCallback
import com.daltedex.literaturemodule.user.account.platform.PlatformLoginHandler
import io.reactivex.functions.Function
import retrofit2.HttpException

class LoginPresenter : BasePresenter<LoginListener, MvpPresenter>(), ILoginPresenter {

    override fun getModelClass(): Class<DefaultModel> {
        return DefaultModel::class.java
    }

    /**
     * Loading is shown first, and the loading flag is cleared again at the end of the success
     * chain. The previous handler is released before it is replaced, so only one platform flow
     * holds resources. createLoginApi has already called login on the new handler before it is
     * stored.
     */
    override fun login(activity: Activity, platform: LoginPlatform) {
        getView()?.showLoading()

        loginApi?.release()
        loginApi = createLoginApi(activity, platform)
        loginApi?.logout()
    }

    /**
     * Results that arrive with no handler, either before any login or after destroy, are dropped.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        loginApi?.onActivityResult(requestCode, resultCode, data)
    }


    /**
     *  内部实现流程
     */

    private var loginApi: PlatformLoginHandler? = null

    /**
     * Set to false only by destroy. It is checked at the entry of each platform callback, so
     * platform results that arrive later never reach the view.
     */
    private var active = true

    override fun destroy() {
        active = false
        loginApi?.release()
        loginApi = null
    }

    /**
     * The when over LoginPlatform has no else branch, so adding a platform value requires a new
     * implementation here. The callback captures activity, which Account2.login uses later.
     */
    private fun createLoginApi(activity: Activity, platform: LoginPlatform): PlatformLoginHandler {
        val loginApi = when (platform) {
            LoginPlatform.GOOGLE -> GoogleLoginImpl()
            LoginPlatform.FACEBOOK -> FacebookLoginImpl()
        }
        loginApi.login(activity, object : LoginPlatformCallback<LoginPlatUserInfo> {
            override fun onCancel(platform: LoginPlatform) {
                if (!active) return
                getView()?.onCancel(platform)
            }

            override fun onSuccess(platform: LoginPlatform, user: LoginPlatUserInfo) {
                if (!active) return
                // This is read before Account2.login runs, so assetMigration receives the token
                // held before this sign-in.
                val oldToken = Account2.getToken()
                //  -> loginServer
                loginToServer(platform, user) { userInfoResult, authToken ->
                    if (userInfoResult != null) {
                        // The user info is stored before the account login and the view callback,
                        // so the view can read it in onSuccess.
                        UserInfoManager.setUserInfo(userInfoResult)
                        Account2.login(activity, authToken, user.platform)
                        getView()?.onSuccess(platform, userInfoResult)

                        //  -> loginReport
                        reportSuccess { _ ->
                            //  -> syncUserInfo
                            syncUserInfo(userInfoResult) { _, _ ->
                                //  -> uploadAssets
                                assetMigration(oldToken) { isMigrated, errorCode ->
                                    getView()?.setLoading(false)
                                }
                            }
                        }
                    } else {
                        // This is reached on a request failure, a non-zero errorCode or a blank
                        // token. It goes through onError, so the active check applies here too.
                        onError(platform, ValueHolder("loginServer"))
                    }
                }
            }

            override fun onError(platform: LoginPlatform, error: ValueHolder?) {
                if (!active) return
                getView()?.onError(platform, error)
            }
        })

        return loginApi
    }

    /**
     * LoginResultMapper turns the response into a (user info, token) pair. Any error in the
     * stream, including one thrown by the mapper, reaches the callback as (null, null).
     */
    private fun loginToServer(platform: LoginPlatform, info: LoginPlatUserInfo, callback: (UserInfoResult?, String?) -> Unit) {
        AccountRepository.login(platform, info)
                .map(LoginResultMapper(info))
                .compose(RxUtils.schedulerIO2Main())
                .subscribeEx {
                    onSuccess {
                        callback(it.first, it.second)
                    }

                    onError {
                        callback(null, null)
                    }
                }
    }

    //  登录上报步骤，直接回调成功
    private fun reportSuccess(callback: (Boolean) -> Unit) {
        // There is no real report; the step always succeeds at once, on the caller's thread.
        callback.invoke(true)
    }

    //  同步用户数据
    private fun syncUserInfo(result: UserInfoResult, callback: (Boolean, Int) -> Unit) {
        // Cloud data wins when it exists. Otherwise the platform-derived result is uploaded. For
        // example, a query with errorCode 0 but not an old user, or a query that fails, both lead
        // to an upload.
        queryUserInfo { isQueried, errorCode ->
            if (isQueried) {
                callback.invoke(true, errorCode)
            } else {
                uploadUserInfo(result, callback)
            }
        }
    }

    //  查询云端是否存在用户数据
    private fun queryUserInfo(callback: (Boolean, Int) -> Unit) {
        AccountRepository.queryUserInfo()
                .compose(RxUtils.schedulerIO2Main())
                .subscribeEx {
                    onSuccess {
                        if (it.errorCode == 0) {
                            // Only a record flagged as an old user is kept and marked isOldUser
                            // before it replaces the local user info.
                            if (it.data?.isOldUserOfQuery() == true) {
                                it.data?.isOldUser = true
                                UserInfoManager.updateUserInfo(it.data)
                                callback.invoke(true, 0)
                            } else {
                                callback.invoke(false, 0)
                            }
                        } else {
                            // A server-side errorCode is passed on unchanged, and the callback
                            // reports false.
                            callback.invoke(false, it.errorCode)
                        }
                    }

                    onError {
                        callback.invoke(false, parseErrorCode(it))
                    }
                }
    }

    //  同步用户数据到云端
    private fun uploadUserInfo(result: UserInfoResult, callback: (Boolean, Int) -> Unit) {
        // A successful upload replaces the local user info with the server's copy, not with
        // result.
        AccountRepository.updateUserInfo(result)
                .compose(RxUtils.schedulerIO2Main())
                .subscribeEx {
                    onSuccess {
                        if (it.errorCode == 0) {
                            UserInfoManager.updateUserInfo(it.data)
                            callback.invoke(true, 0)
                        } else {
                            callback.invoke(false, it.errorCode)
                        }
                    }

                    onError {
                        callback.invoke(false, parseErrorCode(it))
                    }
                }
    }

    //  资产迁移
    private fun assetMigration(token: String, callback: (Boolean, Int) -> Unit) {
        // The only caller ignores both values and just clears loading, so a migration failure is
        // silent.
        AccountRepository.migrateAssets(token)
                .compose(RxUtils.schedulerIO2Main())
                .subscribeEx {
                    onSuccess {
                        if (it.errorCode == 0) {
                            callback.invoke(true, 0)
                        } else {
                            callback.invoke(false, it.errorCode)
                        }
                    }

                    onError {
                        callback.invoke(false, parseErrorCode(it))
                    }
                }
    }

    /**
     * This maps a failure to one code. A Retrofit HttpException gives its HTTP status, such as
     * 500, a JLHttpException gives its own errorCode, and anything else gives -1.
     */
    private fun parseErrorCode(e: Throwable): Int {
        return when (e) {
            is HttpException -> e.code()
            is JLHttpException -> e.errorCode
            else -> -1
        }
    }

    /**
     * userId comes from the server, and the other fields come from the platform profile. The token
     * is returned even when the user info is null. For example, errorCode 0 with a blank token
     * yields (null, token), which loginToServer's caller treats as a failure.
     */
    private class LoginResultMapper(private val info: LoginPlatUserInfo) : Function<LoginResponse, Pair<UserInfoResult?, String?>> {

        override fun apply(it: LoginResponse): Pair<UserInfoResult?, String?> {
            val userInfoResult = if (it.errorCode == 0 && !it.authToken.isNullOrBlank()) {
                UserInfoResult().apply {
                    userId = it.userId
                    trdUserId = info.userId
                    userNickName = info.userNickName
                    userHeadImg = info.userHeadImg
                    userEmail = info.userEmail
                }
            } else {
                null
            }
            return userInfoResult to it.authToken
        }
    }

}
