package com.daltedex.library.base.contract

/**
 * A presenter as its view drives it: the view attaches itself once, then forwards its lifecycle.
 */
interface MvpLifecycle {
    fun attachView(view: MvpView)
    fun onCreate()
    fun onStart()
    fun onResume()
    fun onPause()
    fun onStop()
    fun onDestroy()
}
