package com.daltedex.literaturemodule.book.read.finish.presenter

import com.daltedex.library.base.contract.MvpView
import com.daltedex.literaturemodule.book.store.flow.model2.FlowModule

/** View side of the read-finish screen. */
interface ReadFinishView : MvpView {
    fun onBookListLoaded(books: ArrayList<FlowModule>?)

    /** The presenter hands over the loaded modules (null on failure). */
    fun showFlows(flows: ArrayList<FlowModule>?) = onBookListLoaded(flows)
}
