/*
 * Implements ReadLifecycleListener without overriding any of its members here.
 */
package com.daltedex.literaturemodule.book.read.life

class ReadActivityLifecycleObserver : ReadLifecycleListener {

    init {
        io.reactivex.disposables.CompositeDisposable()
    }

    companion object
}
