package com.daltedex.literaturemodule.book.read.presenter

import com.daltedex.library.base.contract.MvpContract
import com.daltedex.library.base.contract.MvpPresenter
import com.daltedex.library.mvp.model.DefaultModel
import com.daltedex.library.mvp.presenter.BasePresenter
import com.daltedex.literaturemodule.book.read.contract.ReadPresenter

/** Presenter of the reader's option-list screen: the choices are saved locally, so it needs no model of its own. */
class ReadSettingPresenter : BasePresenter<MvpContract, MvpPresenter>(), ReadPresenter {
    override fun getModelClass(): Class<out MvpPresenter> = DefaultModel::class.java
}
