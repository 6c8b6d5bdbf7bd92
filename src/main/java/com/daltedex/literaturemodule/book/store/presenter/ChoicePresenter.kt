/*
 * Requests the choice data from the model and forwards it unchanged to the view, passing the
 * stream through bindUntilDestroy and ioMainTransformer first. A failure shows the error message
 * and then the empty state.
 */
package com.daltedex.literaturemodule.book.store.presenter

import com.daltedex.library.mvp.presenter.BasePresenter
import com.daltedex.library.utils.rx.LifecycleTransformers
import com.daltedex.library.utils.rx.subscribeNet
import com.daltedex.literaturemodule.book.store.contract.ChoiceModel
import com.daltedex.literaturemodule.book.store.contract.ChoiceView
import com.daltedex.literaturemodule.book.store.contract.IChoicePresenter
import com.daltedex.literaturemodule.book.store.model.ChoiceModel as ChoiceModelImpl

class ChoicePresenter : BasePresenter<ChoiceView, ChoiceModel>(), IChoicePresenter {
    override fun requestChoice() {
        // When no model is bound, nothing is requested.
        model?.loadChoice()?.compose(LifecycleTransformers.bindUntilDestroy(view))
            ?.compose(LifecycleTransformers.ioMainTransformer())
            ?.subscribeNet {
                onSubscribe { }
                onSuccess {
                    view?.showChoice(it)
                }
                onComplete { }
                onError {
                    view?.showToast(it.errorMsg!!)
                    view?.showEmpty()
                }
            }
    }

    /**
     * Adds nothing to the base teardown and only calls the parent.
     */
    override fun onDestroy() {
        super.onDestroy()
    }

    override fun getModelClass(): Class<out ChoiceModel> = ChoiceModelImpl::class.java
}
