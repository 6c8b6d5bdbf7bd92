/*
 * Process-wide singleton, built lazily under a lock on the first read of instance, that holds a
 * mutable enabled flag.
 */
package com.daltedex.literaturemodule.book.store.v2

class NewBookManager private constructor() {

    companion object {

        val instance: NewBookManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            NewBookManager()
        }
    }

    var enabled = false

    fun setPendingRefresh(pendingRefresh: Boolean) {
    }

}
