/*
 * Extension functions that create an observer, let the caller's lambda configure it, and then
 * subscribe it to the receiving Observable.
 */
package com.daltedex.library.utils.rx

import com.daltedex.library.result.ApiErrorObserver
import com.daltedex.library.result.CallbackObserver
import io.reactivex.Observable

fun <T> Observable<T>.subscribeEx(func: CallbackObserver<T>.() -> Unit) {
    val ex = CallbackObserver<T>()
    // The lambda runs before subscribe, so callbacks exist before any emission.
    ex.func()
    subscribe(ex)
}

fun <T> Observable<T>.subscribeNet(func: ApiErrorObserver<T>.() -> Unit) {
    val ex = ApiErrorObserver<T>()
    ex.func()
    subscribe(ex)
}
