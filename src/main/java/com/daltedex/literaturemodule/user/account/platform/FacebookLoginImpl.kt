/*
 * Runs Facebook sign-in and turns its outcome into a LoginPlatUserInfo for a
 * LoginPlatformCallback. The login method stores the activity and callback and registers
 * facebookCallback with the shared LoginManager through this instance's CallbackManager. The host
 * must forward activity results to onActivityResult so that the CallbackManager can dispatch them.
 * A successful login is not reported right away: a Graph "/me" request first fetches the profile,
 * and ProfileCallback turns invalid data into null. After release clears the callback, every
 * notification is dropped silently by the safe calls.
 */
package com.daltedex.literaturemodule.user.account.platform

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.daltedex.literaturemodule.user.account.bean.LoginPlatUserInfo
import com.daltedex.literaturemodule.user.account.bean.LoginPlatform
import com.daltedex.literaturemodule.user.account.bean.ValueHolder
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.HttpMethod
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult

class FacebookLoginImpl : PlatformLoginHandler {

    private var activity: Activity? = null
    private var callback: LoginPlatformCallback<LoginPlatUserInfo>? = null
    private val permissions = listOf("email")
    /**
     * The same CallbackManager must be used for registration and for onActivityResult, or Facebook
     * results never reach facebookCallback.
     */
    private val callbackManager by lazy {
        CallbackManager.Factory.create()
    }
    private val facebookCallback by lazy {
        object : FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult) {
                // Success is reported only after the profile fetch; a null or invalid profile
                // becomes an error tagged "userDetail".
                fetchProfile { userInfo ->
                    if (userInfo != null)
                        notifySuccess(userInfo)
                    else
                        notifyFailure(ValueHolder("userDetail"))
                }
            }

            override fun onCancel() {
                callback?.onCancel(getPlatform())
            }

            override fun onError(error: FacebookException) {
                // The FacebookException itself is discarded, and only the "facebookAuth" tag
                // reaches the caller.
                notifyFailure(ValueHolder("facebookAuth"))
            }
        }
    }

    fun getPlatform(): LoginPlatform {
        return LoginPlatform.FACEBOOK
    }

    override fun login(ctx: Activity, callback: LoginPlatformCallback<LoginPlatUserInfo>) {
        this.callback = callback
        this.activity = ctx
        LoginManager.getInstance().registerCallback(callbackManager, facebookCallback)
    }

    override fun logout() {
        activity?.let {
            LoginManager.getInstance().logInWithReadPermissions(it, permissions)
        }
    }

    override fun cancelLogin() {
        LoginManager.getInstance().logOut()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Without this forwarding, none of the facebookCallback methods are ever invoked.
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    override fun release() {
        // Clearing both fields makes later SDK callbacks no-ops instead of calls into a finished
        // screen.
        activity = null
        callback = null
    }

    private fun fetchProfile(listener: (LoginPlatUserInfo?) -> Unit) {
        val parameters = Bundle()
        parameters.putString("fields", "picture,name,email")
        // Uses the access token that the SDK stores after login; executeAsync returns immediately,
        // and the listener runs when the Graph response is parsed.
        GraphRequest(AccessToken.getCurrentAccessToken(), "/me", parameters, HttpMethod.GET,
                FacebookUserInfoCallback(ProfileCallback(listener)).callback).executeAsync()
    }

    private fun notifySuccess(info: LoginPlatUserInfo) {
        callback?.onSuccess(getPlatform(), info)
    }

    private fun notifyFailure(error: ValueHolder) {
        callback?.onError(getPlatform(), error)
    }


    private class ProfileCallback(private val listener: (LoginPlatUserInfo?) -> Unit) : FacebookUserInfoCallback.UserInfoListener {
        override fun onUserInfo(info: LoginPlatUserInfo?) {
            // Both a null input and info that fails isValid() yield null, so the caller treats
            // these two cases the same way.
            val userInfo = info?.let {
                if (it.isValid()) {
                    return@let it
                }
                null
            }
            this.listener.invoke(userInfo)
        }
    }
}
