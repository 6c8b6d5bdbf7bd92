/*
 * Declares response and failure callbacks, and its post methods run them on the main looper
 * whatever thread calls them.
 */
package com.dorvitec.business.http

import android.os.Handler
import android.os.Looper

abstract class HttpCallback<T> {
    abstract fun onResponse(code: Int, result: String?)
    abstract fun onFailure(e: Exception?)
    fun postFailure(e: Exception) {
        Handler(Looper.getMainLooper()).post { onFailure(e) }
    }

    fun postResponse(code: Int, result: String?) {
        Handler(Looper.getMainLooper()).post { onResponse(code, result) }
    }
}
