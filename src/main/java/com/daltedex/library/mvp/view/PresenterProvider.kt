package com.daltedex.library.mvp.view

/** Names the presenter class a base screen instantiates (it needs a public no-argument constructor). */
interface PresenterProvider<P> {
    fun getPresenterClass(): Class<out P>
}
