package com.daltedex.library.base.contract

/** The model side of a screen that needs no model of its own (see mvp.model.DefaultModel). */
interface MvpPresenter : MvpModel
