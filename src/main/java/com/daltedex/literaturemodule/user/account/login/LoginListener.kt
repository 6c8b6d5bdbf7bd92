/*
 * Combines an MVP view with the platform login callback typed to UserInfoResult. The default
 * onSuccess passes its arguments unchanged to onLoginSuccess, so success handling is written once,
 * in onLoginSuccess.
 */
package com.daltedex.literaturemodule.user.account.login

import com.daltedex.dialer.base.account.user.UserInfoResult
import com.daltedex.library.base.contract.MvpView
import com.daltedex.literaturemodule.user.account.bean.LoginPlatform
import com.daltedex.literaturemodule.user.account.platform.LoginPlatformCallback

interface LoginListener : MvpView, LoginPlatformCallback<UserInfoResult> {
    /** The login screens take the server-accepted login here. */
    fun onLoginSuccess(platform: LoginPlatform, user: UserInfoResult)

    override fun onSuccess(platform: LoginPlatform, value: UserInfoResult) = onLoginSuccess(platform, value)
}
