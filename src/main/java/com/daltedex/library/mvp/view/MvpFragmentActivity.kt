package com.daltedex.library.mvp.view

import android.os.Bundle
import com.daltedex.library.core2.ActivityStack
import com.daltedex.library.base.contract.MvpLifecycle
import com.daltedex.library.base.mvp.MvpView
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity

/**
 * The presenter-driven FragmentActivity base (over RxAppCompatActivity, so fragments and AppCompat views both work).
 */
abstract class MvpFragmentActivity<P : MvpLifecycle> : RxAppCompatActivity(), PresenterProvider<P>, MvpView {
    /**
     * Null before onCreate and after onDestroy, and only this class assigns it.
     */
    protected var presenter: P? = null
        private set

    private fun initPresenter() {
        // Needs an accessible no-argument constructor, or newInstance() throws during onCreate.
        presenter = getPresenterClass().newInstance()
        presenter?.attachView(this)
    }

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initPresenter()
        presenter?.onCreate()
        // Pushed after the presenter's onCreate and removed again in onDestroy.
        ActivityStack.getInstance().push(this)
    }

    protected override fun onDestroy() {
        super.onDestroy()
        presenter?.let {
            it.onDestroy()
            // Cleared so that no later callback reaches a destroyed presenter.
            presenter = null
        }
        ActivityStack.getInstance().removeActivity(this)
    }

    protected override fun onPause() {
        super.onPause()
        presenter?.onPause()
    }

    protected override fun onResume() {
        super.onResume()
        presenter?.onResume()
    }

    protected override fun onStart() {
        super.onStart()
        presenter?.onStart()

    }

    protected override fun onStop() {
        super.onStop()
        presenter?.onStop()
    }

}
