package com.daltedex.library.utils.rx

import io.reactivex.ObservableTransformer

/**
 * Stream transformers for presenters and views: work on the IO pool with results on the main
 * thread, and streams cut when their screen (activity or fragment) is destroyed. An owner that is
 * no lifecycle provider leaves the stream uncut.
 */
object SchedulerUtils {
    @JvmStatic fun <T> schedulerIO2Main(): ObservableTransformer<T, T> = RxUtils.schedulerIO2Main()
    @JvmStatic fun <T> applySchedulers(): ObservableTransformer<T, T> = RxUtils.schedulerIO2Main()
    @JvmStatic fun <T> ioToMain(): ObservableTransformer<T, T> = RxUtils.schedulerIO2Main()
    @JvmStatic fun <T> withDefault(): ObservableTransformer<T, T> = RxUtils.schedulerIO2Main()
    @JvmStatic fun <T> composer(): ObservableTransformer<T, T> = RxUtils.schedulerIO2Main()

    @JvmStatic fun <T> bindToLifecycle(owner: Any?): ObservableTransformer<T, T> = LifecycleTransformers.bindUntilDestroy(owner)
    @JvmStatic fun <T> bindLifecycle(owner: Any?): ObservableTransformer<T, T> = LifecycleTransformers.bindUntilDestroy(owner)
    @JvmStatic fun <T> bindView(owner: Any?): ObservableTransformer<T, T> = LifecycleTransformers.bindUntilDestroy(owner)
    @JvmStatic fun <T> withLifecycle(owner: Any?): ObservableTransformer<T, T> = LifecycleTransformers.bindUntilDestroy(owner)
}
