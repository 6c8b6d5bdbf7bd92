/*
 * Requests one page of category books from the model, binds the request to the view's lifecycle
 * and moves it from an IO thread to the main thread. It then tags each returned book with a
 * tracing model and passes the result to one view method, chosen by flags and page number.
 * itemCount carries over between requests: page 1 resets it and each successful page adds its book
 * count, so pages must arrive in order for positions to continue.
 */
package com.daltedex.literaturemodule.book.store.presenter

import com.cloud.noveltracer.NtuEntrance
import com.cloud.noveltracer.NtuLayout
import com.cloud.noveltracer.NtuModelBuilder
import com.daltedex.library.mvp.presenter.BasePresenter
import com.daltedex.library.utils.rx.LifecycleTransformers
import com.daltedex.library.utils.rx.subscribeEx
import com.daltedex.literaturemodule.book.store.contract.StoreCategoryModel
import com.daltedex.literaturemodule.book.store.contract.IStoreCategoryPresenter
import com.daltedex.literaturemodule.book.store.contract.StoreCategoryView
import com.daltedex.literaturemodule.book.store.model.StoreCategoryModel as StoreCategoryModelImpl
import com.daltedex.literaturemodule.book.store.v2.data.StoreCategoryResult

class StoreCategoryPresenter : BasePresenter<StoreCategoryView, StoreCategoryModel>(), IStoreCategoryPresenter {

    /**
     * Books tagged so far in the current list; the next page's positions start one past it.
     */
    private var itemCount = 0

    override fun getModelClass(): Class<out StoreCategoryModel> = StoreCategoryModelImpl::class.java

    override fun requestCategory(
        channelId: Int?,
        gender: Int,
        pageNum: Int,
        listMode: Int,
        sortType: Int,
        script: Int,
        star: Int,
        switch: Boolean,
        checkTag: Boolean?
    ) {
        // Every step is a safe call, so with no model attached nothing is requested and no view
        // method runs.
        model?.loadCategory(channelId, gender, pageNum, listMode, sortType, script, star)
            ?.compose(LifecycleTransformers.bindUntilDestroy(view))?.compose(LifecycleTransformers.ioMainTransformer())
            ?.subscribeEx {
                onSuccess {
                    bindResult(it, channelId, pageNum, it.nid)
                    // checkTag takes priority over page number; otherwise page 1 goes to
                    // showCategoryTop or showCategoryList by switch, and later pages go to
                    // showCategory.
                    if (checkTag == true) {
                        view?.showCategoryMore(it)
                    } else {
                        if (pageNum == 1) {
                            if (switch) {
                                view?.showCategoryTop(it)
                            } else {
                                view?.showCategoryList(it)
                            }

                        } else {
                            view?.showCategory(it)
                        }
                    }

                }
                // A failed first page only passes switch to the refresh state; a failed later page
                // shows the empty state.
                onError {
                    if (pageNum == 1) {
                        view?.setRefreshing(switch)
                    } else {
                        view?.showEmpty()
                    }
                }
            }
    }

    private fun bindResult(result: StoreCategoryResult?, channelId: Int?, pageNum: Int, tag: String?) {
        if (pageNum == 1) {
            itemCount = 0
        }
        // For example, page 1 with 20 books gives startPage 1 and endPage 21, the books look up
        // keys 1 to 20, and itemCount becomes 20, so page 2 starts at 21.
        val startPage = itemCount + 1
        val endPage = startPage + (result?.books?.size ?: 0)
        val pageRangeModels = NtuModelBuilder.newRequest()
            .withEntranceAndLayout(NtuEntrance.HOT_TAG_LIST, NtuLayout.MULTI_1R)
            .addPageRange(startPage, endPage)
            .withPushId(tag ?: "")
            .buildModels()
        result?.books?.forEachIndexed { index, book ->
            book.ntuModel = pageRangeModels[startPage + index] ?: NtuModelBuilder.createEmpty()
            book.ntuModel.crs = book.crs
        }
        itemCount += result?.books?.size ?: 0
    }
}
