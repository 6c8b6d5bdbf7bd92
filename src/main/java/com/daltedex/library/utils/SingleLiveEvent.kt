/*
 * A LiveData that delivers each value at most once to each observer registered through
 * observeEvent. setValue clears the delivered flag of every registered observer before storing the
 * value. Each wrapper observer checks and sets its flag before forwarding, so the redelivery that
 * happens on lifecycle restarts is dropped.
 */
package com.daltedex.library.utils

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

class SingleLiveEvent<T> : MutableLiveData<T>() {
    var allowNull: Boolean = true
        private set
    // Per observer: true once the current value has been delivered to it
    private val observerStates = HashMap<Int, Boolean>()

    override fun setValue(t: T?) {
        if (t != null || allowNull) {
            val iterator = observerStates.entries.iterator()
            while (iterator.hasNext()) {
                iterator.next().setValue(false)
            }
            super.setValue(t)
        }
    }

    fun observeEvent(owner: LifecycleOwner, observer: Observer<in T>) {
        observeOnce(System.identityHashCode(observer), owner, observer)
    }

    private fun observeOnce(key: Int, owner: LifecycleOwner, observer: Observer<in T>) {
        // A new observer starts out marked as delivered, so the value already held when it
        // registers is not replayed to it.
        if (observerStates[key] == null) {
            observerStates[key] = true
        }

        super.observe(owner, Observer { t ->
            if (!observerStates[key]!!) {
                observerStates[key] = true
                if (t != null || allowNull) {
                    observer.onChanged(t)
                }
            }
        })
    }
}
