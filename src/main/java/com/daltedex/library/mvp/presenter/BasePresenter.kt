/*
 * Base MVP presenter that binds a view and a newly created model in attachView, forwards onCreate
 * and onDestroy to the model, and collects Rx disposables to release on destroy; attachView must
 * run before onCreate, or the model is still null and onCreate does nothing.
 */
package com.daltedex.library.mvp.presenter

import com.daltedex.library.base.contract.MvpLifecycle
import com.daltedex.library.base.contract.MvpModel
import com.daltedex.library.base.contract.MvpView
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

abstract class BasePresenter<V : MvpView, M : MvpModel> : ModelBinding<V, M>, MvpLifecycle {
    // Subclasses read these as properties (view, model) or through getView()/getModel().
    @get:JvmName("viewRef")
    var view: V? = null
        private set
    @get:JvmName("modelRef")
    var model: M? = null
        private set
    /**
     * Created lazily by addDisposable and reset to null in onDestroy, so a later add starts a new
     * container.
     */
    private var compositeDisposable: CompositeDisposable? = null

    override fun attachView(view: MvpView) {
        this.view = view as V
        model = modelClass.newInstance()
    }

    override fun onStart() {

    }

    override fun onResume() {

    }

    override fun onPause() {

    }

    override fun onStop() {

    }

    override fun onCreate() {
        model?.onCreate()
    }

    /**
     * Drops the view before destroying the model, then disposes every added subscription.
     */
    override fun onDestroy() {
        view = null
        model?.onDestroy()
        model = null
        compositeDisposable?.dispose()
        compositeDisposable = null
    }

    fun getModel(): M? {
        return model
    }

    fun getView(): V? {
        return view
    }

    fun addDisposable(disposable: Disposable?) {
        if (disposable == null) return
        if (compositeDisposable == null) {
            compositeDisposable = CompositeDisposable()
        }
        if (compositeDisposable?.isDisposed == false) {
            compositeDisposable?.add(disposable)
        }
    }

    /**
     * RxJava's CompositeDisposable.remove also disposes the removed item; nothing happens before
     * any add or after onDestroy.
     */
    fun removeDisposable(disposable: Disposable?) {
        if (disposable != null && compositeDisposable != null && compositeDisposable?.isDisposed == false) {
            compositeDisposable?.remove(disposable)
        }
    }
}
