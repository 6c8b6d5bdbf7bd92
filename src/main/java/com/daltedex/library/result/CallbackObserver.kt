/*
 * Plain Observer that passes each RxJava event to an optional lambda and then to an overridable
 * hook. It does no error mapping, no network check and has no finish callback, so errors reach
 * callers as the raw Throwable. Every builder alias writes one of four fields, so when several
 * aliases of one event are set, only the last is kept.
 */
package com.daltedex.library.result

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

open class CallbackObserver<T> : Observer<T> {

    private var onNextCallback: ((T) -> Unit)? = null
    private var onErrorCallback: ((Throwable) -> Unit)? = null
    private var onCompleteCallback: (() -> Unit)? = null
    private var onSubscribeCallback: ((Disposable) -> Unit)? = null

    override fun onComplete() {
        onCompleteCallback?.invoke()
        onCompleted()
    }

    /**
     * The disposable goes to the lambda and then to onSubscribed, so either one can keep it to
     * cancel the stream.
     */
    override fun onSubscribe(d: Disposable) {
        onSubscribeCallback?.invoke(d)
        onSubscribed(d)
    }

    override fun onError(e: Throwable) {
        onErrorCallback?.invoke(e)
        onErrorValue(e)
    }

    override fun onNext(value: T) {
        onNextCallback?.invoke(value)
        onNextValue(value)
    }

    /** Builder form, as in subscribeEx { onNext { } onError { } }. */
    fun onNext(next: (T) -> Unit) = setOnNext(next)

    fun onError(error: (Throwable) -> Unit) = setOnError(error)

    /** The other builder names callers use for the same events. */
    fun onSuccess(next: (T) -> Unit) = setOnNext(next)

    fun doOnNext(next: (T) -> Unit) = setOnNext(next)

    fun doOnSuccess(next: (T) -> Unit) = setOnNext(next)

    fun doOnError(error: (Throwable) -> Unit) = setOnError(error)

    fun onFailure(error: (Throwable) -> Unit) = setOnError(error)

    fun onComplete(complete: () -> Unit) = setOnComplete(complete)

    fun onSubscribe(subscribe: (Disposable) -> Unit) = setOnSubscribe(subscribe)

    fun doOnSubscribe(subscribe: (Disposable) -> Unit) = setOnSubscribe(subscribe)

    fun setOnNext(next: (T) -> Unit) {
        onNextCallback = next
    }

    fun setOnError(error: (Throwable) -> Unit) {
        onErrorCallback = error
    }

    fun setOnComplete(complete: () -> Unit) {
        onCompleteCallback = complete
    }

    fun setOnSubscribe(subscribe: (Disposable) -> Unit) {
        onSubscribeCallback = subscribe
    }

    /**
     * These hooks are empty by default. Subclasses override them, and each runs after the matching
     * lambda.
     */
    protected open fun onNextValue(value: T) {

    }

    protected open fun onErrorValue(e: Throwable) {

    }

    protected open fun onSubscribed(d: Disposable) {

    }

    protected open fun onCompleted() {

    }

}
