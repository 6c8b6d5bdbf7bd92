/*
 * Signs out or deletes the current account, clears the local account state, and reports the
 * outcome through a single Boolean callback. deleteAccount chooses the path: a logged-in account
 * calls cancelLogin on its platform handler and then the server unsubscribe, while a visitor
 * reruns activation. Server calls run on the IO scheduler and deliver results on the main thread.
 * Local state is reset only after the server returns errorCode 0 with a non-blank auth token.
 */
package com.daltedex.literaturemodule.user.account.model

import android.content.Context
import com.daltedex.dialer.base.account.Account2
import com.daltedex.dialer.base.account.user.UserInfoManager
import com.daltedex.library.utils.HandlerUtils as ThreadExecutor
import com.daltedex.library.utils.rx.RxUtils
import com.daltedex.library.utils.rx.subscribeEx
import com.daltedex.literaturemodule.user.account.bean.LoginPlatform
import com.daltedex.literaturemodule.user.account.platform.FacebookLoginImpl
import com.daltedex.literaturemodule.user.account.platform.GoogleLoginImpl
import com.daltedex.literaturemodule.user.account.platform.PlatformLoginHandler
import com.dorvitec.business.func.record.activate.Activator
import com.dorvitec.business.wwkk

object AccountHandler {

    /**
     * 注销账号
     */
    private fun deleteLoginAccount(context: Context, callback: (Boolean) -> Unit) {
        val platform = Account2.getPlatform()
        // Only Google and Facebook have a handler; any other stored platform skips cancelLogin but
        // still reaches the server call.
        val platformHandler: PlatformLoginHandler? = when (platform) {
            LoginPlatform.GOOGLE.platformName -> {
                GoogleLoginImpl()
            }
            LoginPlatform.FACEBOOK.platformName -> {
                FacebookLoginImpl()
            }
            else -> {
                null
            }
        }

        platformHandler?.cancelLogin()
        AccountRepository.unsubscribe()
            .compose(RxUtils.schedulerIO2Main())
            .subscribeEx {
                onNext {
                    // Success needs both errorCode 0 and a non-blank token, because the token is
                    // passed to Account2.logout; an error reply, a blank token or a stream error
                    // each give false.
                    if (it.errorCode == 0 && !it.authToken.isNullOrBlank()) {
                        // Sends a fire-and-forget request to delete server-side data. The user id
                        // is read here, before resetUserInfo runs below, and the request's outcome
                        // does not affect the callback.
                        unsubscribeUserInfo(UserInfoManager.getUserId())
                        Account2.logout(context, it.authToken!!, 1)
                        UserInfoManager.resetUserInfo()
                        callback.invoke(true)
                    } else {
                        callback.invoke(false)
                    }
                }
                onError {
                    callback.invoke(false)
                }
            }
    }

    /**
     * 注销游客账号
     */
    private fun deleteVisitorAccount(context: Context, callback: (Boolean) -> Unit) {
        // The activation result is posted through ThreadExecutor before account state changes and
        // the callback fires; only errorCode 0 counts as success.
        Activator.getOrCreate(wwkk.getContext()).activateWithCallback { errorCode ->
            ThreadExecutor.post(Runnable {
                if (errorCode == 0) {
                    Account2.logout(context, wwkk.getToken(), 0)
                    UserInfoManager.resetUserInfo()
                    callback.invoke(true)
                } else {
                    callback.invoke(false)
                }
            })
        }
    }

    /**
     * 使用Account2的信息进行注销
     */
    fun logout(context: Context, callback: (Boolean) -> Unit) {
        val platform = Account2.getPlatform()
        // A null or blank stored platform returns false at once, with no platform cancellation and
        // no server call.
        if (platform.isNullOrBlank()) {
            callback.invoke(false)
            return
        }
        val platformHandler: PlatformLoginHandler? = when (platform) {
            LoginPlatform.GOOGLE.platformName -> {
                GoogleLoginImpl()
            }
            LoginPlatform.FACEBOOK.platformName -> {
                FacebookLoginImpl()
            }
            else -> {
                null
            }
        }

        platformHandler?.cancelLogin()
        AccountRepository.logout()
            .compose(RxUtils.schedulerIO2Main())
            .subscribeEx {
                onNext {
                    if (it.errorCode == 0 && !it.authToken.isNullOrBlank()) {
                        Account2.logout(context, it.authToken!!, 2)
                        UserInfoManager.resetUserInfo()
                        callback.invoke(true)
                    } else {
                        callback.invoke(false)
                    }
                }
                onError {
                    callback.invoke(false)
                }
            }
    }

    /**
     * 注销调用流程
     */
    fun deleteAccount(context: Context, callback: (Boolean) -> Unit) {
        // Logged-in accounts go through the server unsubscribe; otherwise the visitor path runs
        // through activation.
        if (Account2.isLoggedIn()) {
            deleteLoginAccount(context, callback)
        } else {
            deleteVisitorAccount(context, callback)
        }
    }

    /**
     * 注销时通知服务端删除用户数据
     */
    private fun unsubscribeUserInfo(userId: String) {
        // A blank id skips the request, and both results are ignored, so failures here pass
        // silently.
        if (userId.isBlank()) return

        AccountRepository.unsubscribeUser(userId)
            .compose(RxUtils.schedulerIO2Main())
            .subscribeEx {
                onNext { /* ignore */ }
                onError { /* ignore */ }
            }
    }

    /**
     * Has an empty body, so calling it only forces the object to initialize.
     */
    fun init() {

    }
}
