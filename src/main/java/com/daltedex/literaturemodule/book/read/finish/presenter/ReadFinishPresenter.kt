/*
 * Loads the read-finish recommendations for a book. loadData gets the recently read chapter ids,
 * asks StoreFlowRepository for the recommended flow modules, enriches them with fillBookDetails
 * and hands the list to the view on the main thread. fillBookDetails copies each module's
 * bookRecItem fields into the module itself. For two recommendation types, it also attaches NTU
 * models and the local shelf and reading state to every book.
 */
package com.daltedex.literaturemodule.book.read.finish.presenter

import com.cloud.noveltracer.NtuModelBuilder
import com.daltedex.library.base.contract.MvpPresenter
import com.daltedex.library.mvp.model.DefaultModel
import com.daltedex.library.mvp.presenter.BasePresenter
import com.daltedex.literaturemodule.book.read.readerpage.local.BookRepository
import com.daltedex.literaturemodule.book.store.flow.model2.FlowModule
import com.daltedex.literaturemodule.book.store.flow.net.StoreFlowRepository
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class ReadFinishPresenter : BasePresenter<ReadFinishView, MvpPresenter>(), ReadFinishContract {

    /**
     * Filled by the first loadData and reused by every later call, whatever bookId is passed.
     */
    private var bookIds: List<Long>? = null

    override fun loadData(bookId: Long, refresh: Boolean) {
        var disposable : Disposable? = null
        // The disposable is removed again in both the success and the error callback, so finished
        // requests don't stay in the presenter's set. Any error reaches the view as
        // showFlows(null).
        disposable = Observable.just(bookId)
                .map {
                    if (bookIds == null) {
                        // Runs on the io scheduler: the ids of the chapters read recently.
                        bookIds = BookRepository.getInstance().getRecentChapterIds(it).toList()
                    }
                    // bookIds can't be null here, because it was set either just above or by an
                    // earlier call.
                    return@map bookIds!!
                }
                .flatMap { ids -> StoreFlowRepository.queryReadFinishRecommend(bookId, ids) }
                .map {module ->
                    module.flows?.let {
                        fillBookDetails(it)
                    }
                    module
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    view?.showFlows(it.flows)
                    removeDisposable(disposable)
                }, {
                    view?.showFlows(null)
                    removeDisposable(disposable)
                })
        addDisposable(disposable)
    }

    override fun getModelClass(): Class<out MvpPresenter> = DefaultModel::class.java

    private fun fillBookDetails(list: ArrayList<FlowModule>) {
        for (flowModule in list) {
            flowModule.books = flowModule.bookRecItem?.books
            flowModule.ntu = flowModule.bookRecItem?.ntu
            flowModule.moduleTitle = flowModule.bookRecItem?.title
            // The binders use moduleName as their id for view lifecycle calls.
            flowModule.moduleName = flowModule.moduleType
            when(flowModule.moduleType) {
                "same_author_rec", "other_also_read" -> {
                    val requestBuilder = NtuModelBuilder.newRequest()
                    requestBuilder.withQuery(flowModule.ntu ?: "")
                    // With three books this is addPageRange(1, 4), and the loop below reads keys
                    // 1, 2 and 3.
                    requestBuilder.addPageRange(1, (flowModule.books?.size ?: 0) + 1)
                    // NTU models are keyed by 1-based position
                    val modelMap = requestBuilder.buildModels()
                    flowModule.run {
                        books?.forEachIndexed { index, book ->
                            var model = modelMap[index + 1]
                            // Books with no model in the map get an empty one, so ntuModel is
                            // always set before isCrs is written.
                            if (model == null) {
                                model = NtuModelBuilder.createEmpty()
                            }
                            book.ntuModel = model
                            book.ntuModel.isCrs = book.crs

                            //书架和阅读状态
                            BookRepository.getInstance().getBookById(book.bookId)?.run {
                                book.shelfed = shelfed
                                book.lastReadTime = lastReadTime
                                book.readLastPage = readLastPage

                                // Example: with lastReadTime 5 and bookIsFinished 0, the book is
                                // marked isFinishedReading. With bookIsFinished 1 and readLastPage
                                // true, it is left as it was, since this code only ever sets the
                                // flag to true.
                                val bookFinished = book.bookIsFinished == 1 && book.readLastPage
                                if (book.lastReadTime > 0 && !bookFinished) {
                                    book.isFinishedReading = true
                                }
                            }
                        }
                    }
                }
            }
        }
    }



}
