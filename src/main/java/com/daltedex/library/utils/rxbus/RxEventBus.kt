package com.daltedex.library.utils.rxbus

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

/**
 * The app's event bus. Events are posted under a key (or as a bare object) and observed by key and
 * type; an observer sees only events posted after it subscribed.
 */
class RxEventBus private constructor() {

    /** One event on the bus: the key it was posted under (null for a bare object) and its value. */
    private class Event(val key: String?, val value: Any?)

    private val bus: Subject<Event> = PublishSubject.create<Event>().toSerialized()

    fun post(key: String, value: Any?) = bus.onNext(Event(key, value))

    fun send(key: String, value: Any?) = post(key, value)

    /** Posts a bare object, seen by [toObservable] (by class) observers. */
    fun post(value: Any) = bus.onNext(Event(null, value))

    fun <T> observe(key: String, clazz: Class<T>): Observable<T> = toObservable(key, clazz)

    fun <T> toObservable(key: String, clazz: Class<T>): Observable<T> =
        bus.filter { it.key == key && clazz.isInstance(it.value) }.map { clazz.cast(it.value)!! }

    fun <T> toObservable(clazz: Class<T>): Observable<T> =
        bus.filter { it.key == null && clazz.isInstance(it.value) }.map { clazz.cast(it.value)!! }

    /** Ends the given subscriptions (the caller's container of bus observers). */
    fun unregister(subscriptions: CompositeDisposable?) {
        subscriptions?.clear()
    }

    fun remove(subscriptions: CompositeDisposable?) = unregister(subscriptions)

    companion object {
        private val INSTANCE = RxEventBus()

        @JvmStatic
        fun getInstance(): RxEventBus = INSTANCE

        @JvmStatic
        fun getDefault(): RxEventBus = INSTANCE

        @JvmStatic
        fun instance(): RxEventBus = INSTANCE

        val instance: RxEventBus
            @JvmName("instanceProperty") get() = INSTANCE
    }
}
