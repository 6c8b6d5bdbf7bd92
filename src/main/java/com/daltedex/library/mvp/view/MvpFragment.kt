/*
 * Ties a presenter to a support fragment like the activity bases, without ActivityStack
 * registration. The presenter is created in onCreate and gets each lifecycle call after super
 * until onDestroy drops it. onSaveInstanceState measures the bundle by writing it to a Parcel and
 * clears it past 512,000 bytes. The loading and toast view methods are empty, so subclasses
 * override only the ones they need.
 */
package com.daltedex.library.mvp.view

import android.os.Bundle
import android.os.Parcel
import com.daltedex.library.base.contract.MvpLifecycle
import com.daltedex.library.base.mvp.MvpView
import com.trello.rxlifecycle3.components.support.RxFragment

/**
 * Fragment 的基类
 */
abstract class MvpFragment<P : MvpLifecycle> : RxFragment(), PresenterProvider<P>, MvpView {

    protected var presenter: P? = null
        private set

    private fun initPresenter() {
        presenter = getPresenterClass().newInstance()

        presenter?.attachView(this)
    }

    /**
     * Counts the bytes of the flattened bundle; the pooled Parcel is recycled in finally even if
     * writing fails.
     */
    private fun bundleSize(bundle: Bundle): Long {
        val parcel = Parcel.obtain()
        try {
            parcel.writeBundle(bundle)
            return parcel.dataSize().toLong()
        } finally {
            parcel.recycle()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initPresenter()
        presenter?.onCreate()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter?.let {
            it.onDestroy()
            presenter = null
        }
    }

    override fun onPause() {
        super.onPause()
        presenter?.onPause()
    }

    override fun onResume() {
        super.onResume()
        presenter?.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Drop oversized saved state to avoid TransactionTooLargeException
        if (bundleSize(outState) > 500 * 1024) {
            // Clearing also removes the keys super wrote, so the fragment is recreated with an
            // empty saved state.
            outState.clear()
        }
    }

    override fun onStart() {
        super.onStart()
        presenter?.onStart()
    }

    override fun onStop() {
        super.onStop()
        presenter?.onStop()
    }

    override fun showLoading() {
    }

    override fun dismissLoading() {
    }

    override fun showToast(errMes: String) {
    }

}
