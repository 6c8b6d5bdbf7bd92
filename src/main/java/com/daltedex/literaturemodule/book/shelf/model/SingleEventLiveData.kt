/*
 * Makes a LiveData value deliver once: setValue raises a shared flag, and each observer is wrapped
 * to forward a value only if it clears that flag, so re-attached observers don't get consumed
 * values again.
 */
package com.daltedex.literaturemodule.book.shelf.model

import androidx.annotation.MainThread
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.util.concurrent.atomic.AtomicBoolean

class SingleEventLiveData<T> : MutableLiveData<T>() {
    private val pending = AtomicBoolean(false)

    override fun observe(owner : LifecycleOwner, observer : Observer<in T>) {
        super.observe(owner, Observer<T> {
            if (pending.compareAndSet(true, false)) {
                observer.onChanged(it)
            }
        })
    }

    @MainThread
    override fun setValue(value: T?) {
        pending.set(true)
        super.setValue(value)
    }
}
