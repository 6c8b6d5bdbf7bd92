/*
 * Receives the outcome of a platform sign-in, each call tagged with its LoginPlatform. Because
 * onLogout and setLoading have empty defaults, implementers need to provide only the first three
 * methods.
 */
package com.daltedex.literaturemodule.user.account.platform

import com.daltedex.literaturemodule.user.account.bean.LoginPlatform
import com.daltedex.literaturemodule.user.account.bean.ValueHolder

interface LoginPlatformCallback<V> {
    fun onSuccess(platform: LoginPlatform, value: V)
    fun onError(platform: LoginPlatform, error: ValueHolder?)
    fun onCancel(platform: LoginPlatform)
    fun onLogout(platform: LoginPlatform, sync: Boolean) {}
    fun setLoading(isLoading: Boolean) {}
}
