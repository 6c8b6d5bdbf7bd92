/*
 * Loads the hot-tag books for a given index and gives each book a tracking model under the hot-tag
 * list entrance. It then passes the whole result to the view. Any failure shows the error page
 * instead of a toast.
 */
package com.daltedex.literaturemodule.book.store.presenter

import com.cloud.noveltracer.NtuEntrance
import com.cloud.noveltracer.NtuLayout
import com.cloud.noveltracer.NtuModelBuilder
import com.daltedex.library.mvp.presenter.BasePresenter
import com.daltedex.library.utils.rx.LifecycleTransformers
import com.daltedex.library.utils.rx.subscribeNet
import com.daltedex.literaturemodule.book.store.contract.HotTagModel
import com.daltedex.literaturemodule.book.store.contract.HotTagView
import com.daltedex.literaturemodule.book.store.contract.IHotTagPresenter
import com.daltedex.literaturemodule.book.store.model.HotTagModel as HotTagModelImpl

class HotTagPresenter : BasePresenter<HotTagView, HotTagModel>(), IHotTagPresenter {
    override fun getModelClass(): Class<out HotTagModel> = HotTagModelImpl::class.java

    /**
     * The index goes straight to the model; the presenter neither checks nor stores it.
     */
    override fun requestHotTags(index: Int) {
        model?.loadHotTags(index)
            ?.compose(LifecycleTransformers.bindUntilDestroy(view))
            ?.compose(LifecycleTransformers.ioMainTransformer())
            ?.subscribeNet() {
                onSubscribe { }
                onSuccess {
                    val builder = NtuModelBuilder.newRequest()
                    builder.withEntranceAndLayout(NtuEntrance.HOT_TAG_LIST, NtuLayout.MULTI_1R)
                    // Keys span 1 to the book count plus one, so two books give 1 to 3 and a
                    // missing book list gives 1 to 1.
                    builder.addPageRange(1, (it?.allBooksInfo?.size ?: 0) + 1)
                    val requestBuilder = builder.buildModels()
                    // Tracking models are keyed by position, starting at 1
                    it?.allBooksInfo?.forEachIndexed { index, bean ->
                        bean.ntuModel = requestBuilder.get(index + 1) ?: NtuModelBuilder.createEmpty()
                    }
                    // The view receives the whole result, not only its book list, after the
                    // tracking models are set.
                    view?.showHotTags(it)
                }
                onError { view?.showErrorPage() }
            }
    }

    /**
     * Only delegates to the base teardown.
     */
    override fun onDestroy() {
        super.onDestroy()
    }
}
