/*
 * Ties a presenter to a platform Activity. onCreate creates the presenter from getPresenterClass()
 * with its no-argument constructor, attaches this activity as the view and pushes the activity
 * onto ActivityStack. Each lifecycle callback then forwards to the presenter after the super call,
 * and onDestroy releases the presenter and removes the activity from the stack.
 */
package com.daltedex.library.mvp.view

import android.os.Bundle
import com.daltedex.library.core2.ActivityStack
import com.daltedex.library.base.contract.MvpLifecycle
import com.daltedex.library.base.mvp.MvpView
import com.trello.rxlifecycle3.components.RxActivity

/**
 * Activity 的基类
 */
abstract class MvpActivity<P : MvpLifecycle> : RxActivity(), PresenterProvider<P>, MvpView {
    private var presenter: P? = null

    private fun initPresenter() {
        // Class.newInstance throws if the class has no accessible no-argument constructor.
        presenter = getPresenterClass().newInstance()
        if (presenter != null) {
            presenter!!.attachView(this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initPresenter()
        if (presenter != null) {
            presenter!!.onCreate()
        }
        ActivityStack.getInstance().push(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (presenter != null) {
            presenter!!.onDestroy()
            // Set to null after onDestroy, so the null checks skip the presenter if a callback
            // comes later.
            presenter = null
        }
        ActivityStack.getInstance().removeActivity(this)
    }

    override fun onPause() {
        super.onPause()
        if (presenter != null) {
            presenter!!.onPause()
        }
    }

    override fun onResume() {
        super.onResume()
        if (presenter != null) {
            presenter!!.onResume()
        }
    }

    override fun onStart() {
        super.onStart()
        if (presenter != null) {
            presenter!!.onStart()
        }
    }

    override fun onStop() {
        super.onStop()
        if (presenter != null) {
            presenter!!.onStop()
        }
    }

}
