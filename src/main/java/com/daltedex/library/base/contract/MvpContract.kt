package com.daltedex.library.base.contract

/** The view side of a screen that needs no contract of its own beyond [MvpView]. */
interface MvpContract : MvpView
