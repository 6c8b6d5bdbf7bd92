package com.daltedex.library.base.mvp

/** What the base activities and fragments are to their presenter: a lifecycle-owning [contract.MvpView]. */
interface MvpView : com.daltedex.library.base.contract.MvpView
