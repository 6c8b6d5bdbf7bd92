package com.daltedex.library.presenter.base

import com.daltedex.library.base.contract.MvpLifecycle
import com.daltedex.library.base.contract.MvpView

/**
 * A presenter without a model: it holds the view that attached itself until the view is destroyed.
 * Subclasses need a public no-argument constructor (screens create them by reflection).
 */
abstract class BasePresenter : MvpLifecycle {
    protected var view: MvpView? = null
        private set

    override fun attachView(view: MvpView) {
        this.view = view
    }

    override fun onCreate() {}
    override fun onStart() {}
    override fun onResume() {}
    override fun onPause() {}
    override fun onStop() {}

    override fun onDestroy() {
        view = null
    }
}
