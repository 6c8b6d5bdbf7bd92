/*
 * Provides RxJava ObservableTransformers that either end a stream at a lifecycle event of the
 * object passed in, or run upstream work on the io scheduler and deliver results on the Android
 * main thread. The lifecycle helpers choose the event by testing the owner's type in a fixed
 * order, so an owner that matches several branches gets the first one that matches. The remaining
 * functions are aliases that forward to bindUntilDestroy or ioMainTransformer. The scheduler
 * transformer is a single stateless object that is cast to each element type.
 */
package com.daltedex.library.utils.rx

import com.trello.rxlifecycle3.RxLifecycle
import com.trello.rxlifecycle3.android.ActivityEvent
import com.trello.rxlifecycle3.android.FragmentEvent
import com.trello.rxlifecycle3.components.RxActivity
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity
import com.trello.rxlifecycle3.components.support.RxDialogFragment
import com.trello.rxlifecycle3.components.support.RxFragment
import com.trello.rxlifecycle3.components.support.RxFragmentActivity
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

object LifecycleTransformers {
    @Suppress("UNCHECKED_CAST")
    fun <T> bindUntilDestroy(obj: Any?): ObservableTransformer<T, T> {
        // If the owner matches none of the types, including null, the transformer binds to a fresh
        // local BehaviorSubject. Nothing ever emits into that subject, so lifecycle never ends the
        // stream.
        return when (obj) {
            is RxAppCompatActivity -> obj.bindUntilEvent(ActivityEvent.DESTROY)
            is RxFragmentActivity -> obj.bindUntilEvent(ActivityEvent.DESTROY)
            is RxActivity -> obj.bindUntilEvent(ActivityEvent.DESTROY)
            is RxFragment -> obj.bindUntilEvent(FragmentEvent.DESTROY)
            is RxDialogFragment -> obj.bindUntilEvent(FragmentEvent.DESTROY)
            is FragmentEventProvider -> obj.bindUntilEvent(FragmentEvent.DESTROY)
            is ActivityEventProvider -> obj.bindUntilEvent(ActivityEvent.DESTROY)
            else -> RxLifecycle.bindUntilEvent(BehaviorSubject.create<ActivityEvent>(), ActivityEvent.DESTROY)
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> bindUntilDestroyView(obj: Any?): ObservableTransformer<T, T> {
        // Activities end at DESTROY and fragments at DESTROY_VIEW. Unlike bindUntilDestroy, an
        // owner that matches no type, including null, throws IllegalArgumentException instead of
        // returning a no-op binding.
        return when (obj) {
            is RxAppCompatActivity -> obj.bindUntilEvent(ActivityEvent.DESTROY)
            is RxFragmentActivity -> obj.bindUntilEvent(ActivityEvent.DESTROY)
            is RxActivity -> obj.bindUntilEvent(ActivityEvent.DESTROY)
            is RxFragment -> obj.bindUntilEvent(FragmentEvent.DESTROY_VIEW)
            is RxDialogFragment -> obj.bindUntilEvent(FragmentEvent.DESTROY_VIEW)
            is FragmentEventProvider -> obj.bindUntilEvent(FragmentEvent.DESTROY_VIEW)
            is ActivityEventProvider -> obj.bindUntilEvent(ActivityEvent.DESTROY)
            else -> throw IllegalArgumentException("obj isn't activity or fragment")
        }
    }

    fun <T> ioMainTransformer(): ObservableTransformer<T, T> {
        // The unchecked cast holds because SchedulerTransformer only switches threads and never
        // reads or replaces items, so one instance can serve every T.
        return SchedulerTransformer as ObservableTransformer<T, T>
    }

    private object SchedulerTransformer : ObservableTransformer<Any, Any> {
        override fun apply(upstream: Observable<Any>): ObservableSource<Any> {
            // subscribeOn places the upstream subscription and its work on io. observeOn then
            // hands every emission, error and completion to the main thread.
            return upstream.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        }
    }

    /** io for the work, main thread for the result (same as [ioMainTransformer]). */
    fun <T> schedulerIO2Main(): ObservableTransformer<T, T> = ioMainTransformer()

    /**
     * Another alias of ioMainTransformer.
     */
    fun <T> ioToMain(): ObservableTransformer<T, T> = ioMainTransformer()

    /** Ends the stream when [owner] is destroyed (same as [bindUntilDestroy]). */
    fun <T> bindLifecycle(owner: Any?): ObservableTransformer<T, T> = bindUntilDestroy(owner)

    /**
     * Another alias of bindUntilDestroy, so it ends the stream at destroy rather than at the
     * opposite of the current event.
     */
    fun <T> bindToLifecycle(owner: Any?): ObservableTransformer<T, T> = bindUntilDestroy(owner)

    /**
     * Despite its name, it takes no event and always binds to destroy through bindUntilDestroy.
     */
    fun <T> bindUntilEvent(owner: Any?): ObservableTransformer<T, T> = bindUntilDestroy(owner)

    /** The scheduler transformers under the nested name some presenters use. */
    object SchedulerTransformers {
        fun <T> schedulerIO2Main(): ObservableTransformer<T, T> = ioMainTransformer()
    }
}
