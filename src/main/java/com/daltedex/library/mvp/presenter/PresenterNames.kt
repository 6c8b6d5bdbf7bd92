package com.daltedex.library.mvp.presenter


// The presenter base under the names some presenters import: the same class as BasePresenter.
typealias PresenterVariable<V, M> = BasePresenter<V, M>

typealias BaseMvpPresenter<V, M> = BasePresenter<V, M>
