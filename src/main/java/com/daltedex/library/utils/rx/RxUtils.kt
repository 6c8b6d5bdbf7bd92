package com.daltedex.library.utils.rx

import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/** Scheduler and lifecycle transformers for the screens' streams. */
object RxUtils {

    /** Work on the IO pool, results on the main thread. */
    @JvmStatic
    fun <T> schedulerIO2Main(): ObservableTransformer<T, T> = ObservableTransformer { upstream ->
        upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    @JvmStatic
    fun <T> applySchedulers(): ObservableTransformer<T, T> = schedulerIO2Main()

    /** Ends the stream when the activity or fragment [owner] is destroyed (see [LifecycleTransformers]). */
    @JvmStatic
    fun <T> bindUntilDestroy(owner: Any?): ObservableTransformer<T, T> = LifecycleTransformers.bindUntilDestroy(owner)

    @JvmStatic
    fun <T> bindUntilDestroyView(owner: Any?): ObservableTransformer<T, T> = LifecycleTransformers.bindUntilDestroyView(owner)

    @JvmStatic
    fun <T> bindToLifecycle(owner: Any?): ObservableTransformer<T, T> = LifecycleTransformers.bindUntilDestroy(owner)

    /** Subscribes, ignoring values and errors (a fire-and-forget call). */
    @JvmStatic
    fun <T> subscribe(observable: Observable<T>): Disposable = observable.subscribe({}, {})

    @JvmStatic
    fun <T> subscribeEx(observable: Observable<T>): Disposable = subscribe(observable)

    /** Subscribes with handlers set in [func] (onSubscribe / onNext / onError / onComplete). */
    fun <T> subscribe(observable: Observable<T>, func: com.daltedex.library.result.CallbackObserver<T>.() -> Unit) =
        observable.subscribeEx(func)

    fun <T> subscribeEx(observable: Observable<T>, func: com.daltedex.library.result.CallbackObserver<T>.() -> Unit) =
        observable.subscribeEx(func)
}
