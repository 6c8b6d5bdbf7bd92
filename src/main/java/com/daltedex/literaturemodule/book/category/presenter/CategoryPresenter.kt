/*
 * Turns category book queries from the view into throttled network fetches and sends the results
 * back to the view. requestCategoryBooks pushes each query into a subject, and the stream set up
 * in init picks the fetch by sex, wraps each reply so a failed fetch arrives as an empty result,
 * and tags every book through handleResult. After the switch to the main thread it routes the
 * books to one of the view's show methods. The lateinit fields and loadedCount carry state from
 * one query to the next, so handleResult's numbering depends on pages arriving in order.
 */
package com.daltedex.literaturemodule.book.category.presenter

import com.cloud.noveltracer.NtuEntrance
import com.cloud.noveltracer.NtuLayout
import com.cloud.noveltracer.NtuModel
import com.cloud.noveltracer.NtuModelBuilder
import com.daltedex.dialer.base.baseutil.AppUtils
import com.daltedex.library.mvp.presenter.BasePresenter
import com.daltedex.library.net.model.ResultWrapper
import com.daltedex.library.utils.rx.RxUtils
import com.daltedex.library.utils.rx.subscribeEx
import com.daltedex.literaturemodule.book.category.CategoryResult
import com.daltedex.literaturemodule.book.category.activate.CategoryQueryBean
import com.daltedex.literaturemodule.book.category.model.CategoryListView
import com.daltedex.literaturemodule.book.category.model.CategoryModel
import com.daltedex.literaturemodule.book.category.model.ICategoryPresenter
import com.daltedex.literaturemodule.commercial.util.CommercialUtil
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

class CategoryPresenter : BasePresenter<CategoryListView, CategoryModel>(), ICategoryPresenter {

    /**
     * Running count of books already tagged, so the tracer keys of a later page carry on from the
     * earlier ones; it is reset to 0 whenever page 1 is handled.
     */
    private var loadedCount: Int = 0
    /**
     * Set inside flatMap before the map and onNext steps read it, so it always holds the most
     * recent query that reached flatMap.
     */
    private lateinit var queryBean: CategoryQueryBean
    private lateinit var ntuModel: NtuModel
    /**
     * Assigned only when a query has sex 2, and read only for books of such a query.
     */
    private lateinit var audioNid: String

    private val publishSubject: PublishSubject<CategoryQueryBean> by lazy {
        PublishSubject.create<CategoryQueryBean>()
    }

    /**
     * throttleLast passes on only the last query seen in each 500 ms window, so quick repeated
     * requests collapse into one fetch.
     */
    init {
        publishSubject
                .throttleLast(500, TimeUnit.MILLISECONDS)
                .compose(RxUtils.bindUntilDestroy(getView()))
                .flatMap { categoryQueryBean ->
                    val ntuEntrance = if (categoryQueryBean.sex == 1) {
                        NtuEntrance.CATEGORY_FEMALE
                    } else {
                        NtuEntrance.CATEGORY_MALE
                    }
                    val ntuModel = NtuModelBuilder.create(ntuEntrance, NtuLayout.MULTI_1R).build()
                    queryBean = categoryQueryBean
                    this.ntuModel = ntuModel
                    // Sex 2 fetches through fetchBooksByTab with a tracer model built from a query
                    // string, while other values go through fetchBooksByCond with the
                    // entrance-based model.
                    val fetchBooks = if (categoryQueryBean.sex == 2) {
                        val ntuModel2 = NtuModelBuilder.createFromQuery(CommercialUtil.getNtuPrefix(AppUtils.getAppContext()) + "02905000").build()
                        this.audioNid = ntuModel2.nid
                        model?.fetchBooksByTab(
                                categoryQueryBean.categoryId,
                                categoryQueryBean.finishType,
                                categoryQueryBean.wordNumType,
                                categoryQueryBean.pageIndex,
                                categoryQueryBean.filterType,
                                ntuModel2.ntu,
                                audioNid
                        )
                    } else {
                        model?.fetchBooksByCond(
                                categoryQueryBean.sex,
                                categoryQueryBean.categoryId,
                                categoryQueryBean.filterType,
                                categoryQueryBean.finishType,
                                categoryQueryBean.wordNumType,
                                categoryQueryBean.pageIndex,
                                ntuModel.ntu,
                                ntuModel.nid,
                                categoryQueryBean.tags
                        )
                    }
                    // Failures are turned into a wrapper holding null, so one failed fetch does
                    // not end the subject's stream and later requests still run.
                    fetchBooks
                            ?.map { ResultWrapper(it) }
                            ?.onErrorReturn { ResultWrapper(null) }
                }
                .map {
                    // Tags the books before they reach the view, using the query and nid saved in
                    // the fields.
                    it.getResult()?.let { result ->
                        handleResult(result, queryBean.sex, queryBean.pageIndex, ntuModel.nid)
                    }
                    it
                }
                .compose(RxUtils.schedulerIO2Main())
                .subscribeEx {
                    onNext {
                        it.getResult()?.let {
                            // Page 1 with changeTab set goes to showBooks, and page 1 without it
                            // goes to showMoreBooks. Any other page goes to showTabBooks.
                            if (queryBean.pageIndex == 1) {
                                if (queryBean.changeTab) {
                                    getView()?.showBooks(it)
                                } else {
                                    getView()?.showMoreBooks(it)
                                }
                            } else {
                                getView()?.showTabBooks(it)
                            }
                        } ?: run {
                            if (queryBean.pageIndex == 1) {
                                getView()?.setHasMore(queryBean.changeTab)
                            } else {
                                getView()?.showLoadMoreFail()
                            }
                        }
                    }
                    // Fetch errors were already turned into empty results, so this covers errors
                    // raised in other steps of the stream.
                    onError {
                        if (queryBean.pageIndex == 1) {
                            getView()?.setHasMore(queryBean.changeTab)
                        } else {
                            getView()?.showLoadMoreFail()
                        }
                    }
                }
    }

    /**
     * Returns the model2 CategoryModel class, not the CategoryModel imported at the top.
     */
    override fun getModelClass(): Class<out CategoryModel> = com.daltedex.literaturemodule.book.category.model2.CategoryModel::class.java

    override fun requestCategoryBooks(sex: Int, categoryId: Int, filterType: Int, finishType: Int, wordNumType: Int, pageIndex: Int, changeTab: Boolean, tagId: LongArray) {
        // The query is only queued here, and the fetch happens once the throttle lets it through.
        publishSubject.onNext(CategoryQueryBean(
                gender = sex,
                classificationId = categoryId,
                sortTitle = filterType,
                bookIsFinished = finishType,
                wordsNum = wordNumType,
                page = pageIndex,
                switch = changeTab,
                tags = tagId
        ))
    }

    // Attaches tracer models to the books, numbered across all pages loaded so far.
    private fun handleResult(result: CategoryResult?, sex: Int, pageIndex: Int, nid: String) {
        if (pageIndex == 1) {
            loadedCount = 0
        }
        val batch = NtuModelBuilder.newRequest()
        batch.withEntranceAndLayout(
                if (sex == 1) {
                    NtuEntrance.CATEGORY_FEMALE
                } else {
                    NtuEntrance.CATEGORY_MALE
                }, NtuLayout.MULTI_1R)
        // Keys run on from the books already loaded. For example, page 1 with 10 books asks for
        // keys 1 to 11, and the books take keys 1 to 10. A following page of 10 books asks for 11
        // to 21 and takes keys 11 to 20.
        batch.addPageRange(loadedCount + 1, loadedCount + (result?.classficationBooks?.size ?: 0) + 1)
        val ntuModels = batch.buildModels()
        val audioBatch = NtuModelBuilder.newRequest()
        audioBatch.withQuery(CommercialUtil.getNtuPrefix(AppUtils.getAppContext()) + "02905000")
        audioBatch.addPageRange(loadedCount + 1, loadedCount + (result?.classficationBooks?.size ?: 0) + 1)
        val audioNtuModels = audioBatch.buildModels()
        // Sex 2 books take models from the query-based batch and the saved audioNid, while others
        // take the entrance batch and the nid passed in. A key with no model falls back to an
        // empty model.
        result?.classficationBooks?.forEachIndexed { index, categoryBook ->
            if (sex == 2) {
                categoryBook.apply {
                    ntuModel = audioNtuModels[loadedCount + index + 1] ?: NtuModelBuilder.createEmpty()
                    ntuModel.nid = audioNid
                }
            } else {
                categoryBook.apply {
                    ntuModel = ntuModels[loadedCount + index + 1] ?: NtuModelBuilder.createEmpty()
                    ntuModel.nid = nid
                }
            }
            // Copies the book's own crs onto the tracer model it now holds.
            categoryBook.ntuModel.crs = categoryBook.crs
        }
        // Counted after tagging, so the next page starts numbering right after the last book of
        // this one.
        loadedCount += result?.classficationBooks?.size ?: 0
    }
}
