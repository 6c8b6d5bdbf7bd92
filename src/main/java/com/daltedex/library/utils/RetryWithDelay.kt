package com.daltedex.library.utils

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function
import java.util.concurrent.TimeUnit

/**
 * For retryWhen: resubscribes up to [maxTry] times, [delay] ms after each failure; the failure
 * after the last try goes through to the subscriber.
 */
class RetryWithDelay(private val maxTry: Int, private val delay: Long) :
    Function<Observable<out Throwable>, ObservableSource<*>> {

    constructor(maxTry: Int, delay: Int) : this(maxTry, delay.toLong())

    private var tries = 0

    override fun apply(errors: Observable<out Throwable>): ObservableSource<*> =
        errors.flatMap { error ->
            if (++tries <= maxTry) Observable.timer(delay, TimeUnit.MILLISECONDS)
            else Observable.error<Any>(error)
        }
}
