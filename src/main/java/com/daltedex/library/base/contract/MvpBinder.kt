package com.daltedex.library.base.contract

/** The presenter side of a screen that needs no presenter of its own (see mvp.presenter.ModelBoundPresenter). */
interface MvpBinder : MvpLifecycle
