package com.daltedex.literaturemodule.utils

import com.daltedex.dialer.base.baseutil.thread.BackgroundExecutor
import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers

object RxSchedulers {
    // Subscribes on the background scheduler and delivers results on the main thread
    fun <T> applyIoSchedulers(): ObservableTransformer<T, T> {
        // Use with compose(). Operators chained after it also run on the main thread.
        return ObservableTransformer { upstream ->
            upstream
                .subscribeOn(BackgroundExecutor.backgroundScheduler())
                .observeOn(AndroidSchedulers.mainThread())
        }
    }
}
