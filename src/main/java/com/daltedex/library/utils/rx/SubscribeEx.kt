package com.daltedex.library.utils.rx

import com.daltedex.library.result.CallbackObserver
import io.reactivex.Observable

/** subscribeEx(observable) { onNext { } onError { } }: the call form of [Observable.subscribeEx]. */
fun <T> subscribeEx(observable: Observable<T>, func: CallbackObserver<T>.() -> Unit) = observable.subscribeEx(func)
