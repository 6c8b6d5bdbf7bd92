/*
 * Loads the store's rank lists for a position and passes them to the view. It tries the model's
 * first source and falls back to one server fetch when that source fails or has no list with
 * books. Both paths run the same chain: the server path first maps its raw result into six titled
 * lists, then each path attaches a tracing model to every book, binds to the view's lifecycle and
 * applies the IO-to-main scheduler transform. Lists without books are dropped before the view sees
 * them. The server path reports an error instead of retrying, so a request makes at most two
 * fetches.
 */
package com.daltedex.literaturemodule.book.store.presenter

import com.cloud.noveltracer.NtuTracer
import com.daltedex.dialer.base.baseutil.AppUtils as BaseUtil
import com.daltedex.library.app.AppMaster
import com.daltedex.library.mvp.presenter.BaseMvpPresenter
import com.daltedex.library.utils.rx.RxUtils
import com.daltedex.library.utils.rx.SchedulerUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.store.contract.RankContainerModel
import com.daltedex.literaturemodule.book.store.contract.RankContainerPresenter
import com.daltedex.literaturemodule.book.store.contract.RankContainerView
import com.daltedex.literaturemodule.book.store.model.StoreRankModel
import com.daltedex.literaturemodule.book.store.v2.data.NewRankResultBean
import com.daltedex.literaturemodule.commercial.util.CommercialUtil
import com.daltedex.literaturemodule.data.net.module.store.FetchRankResult
import io.reactivex.functions.Function

class StoreRankPresenter : BaseMvpPresenter<RankContainerView, RankContainerModel>(), RankContainerPresenter {
    override fun registerModel(): Class<out RankContainerModel>? {
        return StoreRankModel::class.java
    }

    /**
     * Entry point for the view; position is passed unchanged to both fetches, so the fallback asks
     * the server for the same rank page.
     */
    override fun fetchRankStore(position: Int) {
        // If the model is null nothing is fetched, and the view gets neither a result nor an
        // error.
        model?.apply {
            fetchRankStore(position)
                    ?.map {
                        // This runs upstream of the filter in onNext, so lists that are dropped
                        // later still get tracing models; returning it passes the same bean on.
                        attachNtuModels(it.books, it.nid)
                        it
                    }
                    ?.compose(SchedulerUtils.bindToLifecycle(view))
                    ?.compose(SchedulerUtils.schedulerIO2Main())
                    ?.let { observable ->
                        RxUtils.subscribe(observable) {
                            onSubscribe {}

                            onNext {
                                // Only lists with at least one book are kept; for example, if four
                                // of six lists are empty, the view receives two.
                                it.books = it.books?.filter { !it.bookList.isNullOrEmpty() }
                                if (!it.books.isNullOrEmpty()) {
                                    view?.onRankResult(it)
                                } else {
                                    // No usable ranks, fall back to the server ranks
                                    this@StoreRankPresenter.fetchRankStoreFromServer(position)
                                }
                            }

                            onCompleteEx {}

                            onError {
                                // Any failure of the first source, not only an empty result,
                                // starts the server fetch.
                                this@StoreRankPresenter.fetchRankStoreFromServer(position)
                            }
                        }
                    }
        }
    }

    /**
     * Second and last source; unlike the first, its raw result must go through RankResultMapper
     * before tracing models can be attached.
     */
    private fun fetchRankStoreFromServer(position: Int) {
        model?.apply {
            fetchRankStoreFromServer(position)
                    ?.map(RankResultMapper(position))
                    ?.map {
                        attachNtuModels(it.books, it.nid)
                        it
                    }
                    ?.compose(SchedulerUtils.bindToLifecycle(view))
                    ?.compose(SchedulerUtils.schedulerIO2Main())
                    ?.let { observable ->
                        RxUtils.subscribe(observable) {
                            onSubscribe {}

                            onNext {
                                it.books = it.books?.filter { !it.bookList.isNullOrEmpty() }
                                if (!it.books.isNullOrEmpty()) {
                                    view?.onRankResult(it)
                                } else {
                                    // An empty server result ends in the error page rather than
                                    // another retry.
                                    view?.onRankError()
                                }

                            }

                            onCompleteEx {}

                            onError {
                                // Errors end here with no further fallback.
                                view?.onRankError()
                            }
                        }
                    }
        }
    }

    // Builds the six rank lists of the store; type 1 selects the first set of ntu codes
    class RankResultMapper(private val type: Int) : Function<FetchRankResult, NewRankResultBean> {
        /**
         * Each list takes one ranking field of the server result and a localized title, and its
         * order in the returned list is the order in which the lists reach the view.
         */
        override fun apply(it: FetchRankResult): NewRankResultBean {
            // Titles are resolved through the application context obtained from AppMaster.
            val context = AppMaster
                    .getInstance()
                    .app
                    .context

            val popularityList = NewRankResultBean.BookInfo()
            popularityList.bookList = it.rankingBooks
            popularityList.ntuTitle = context.getString(R.string.popularity_list)
            popularityList.ntu = if (type == 1) "1220205000" else "1220105000"

            val crazyReadList = NewRankResultBean.BookInfo()
            crazyReadList.bookList = it.crazyRanking
            crazyReadList.ntuTitle = context.getString(R.string.crazy_reading_list)
            crazyReadList.ntu = if (type == 1) "1220805000" else "1220705000"

            val finishedList = NewRankResultBean.BookInfo()
            finishedList.bookList = it.completeRanking
            finishedList.ntuTitle = context.getString(R.string.finish_list)
            finishedList.ntu = if (type == 1) "1221005000" else "1220905000"

            val soaringNewList = NewRankResultBean.BookInfo()
            soaringNewList.bookList = it.updateRanking
            soaringNewList.ntuTitle = context.getString(R.string.soaring_list)
            // Unlike the other five, this code joins a prefix from CommercialUtil with a fixed
            // suffix chosen by type.
            soaringNewList.ntu =
                    "${CommercialUtil.getNtuPrefix(BaseUtil.getAppContext())}${if (type == 1) "21205000" else "21105000"}"

            val hotSearchList = NewRankResultBean.BookInfo()
            hotSearchList.bookList = it.hotSearchRanking
            hotSearchList.ntuTitle = context.getString(R.string.hot_search_list)
            hotSearchList.ntu = if (type == 1) "1220405000" else "1220305000"

            val hotNewList = NewRankResultBean.BookInfo()
            hotNewList.bookList = it.newBookRanking
            hotNewList.ntuTitle = context.getString(R.string.new_book_list)
            hotNewList.ntu = if (type == 1) "1220605000" else "1220505000"

            return NewRankResultBean().apply {
                books = listOf(
                        popularityList,
                        crazyReadList,
                        finishedList,
                        soaringNewList,
                        hotSearchList,
                        hotNewList
                )
            }
        }
    }

    // Gives every book of a rank list its tracing model, numbered from 1
    private fun attachNtuModels(books: List<NewRankResultBean.BookInfo>?, nid: String?) {
        // Lists with a null ntu or a null or empty book list are skipped, which is what lets the
        // !! on ntu and bookList below hold.
        books?.forEach { bookInfo ->
            bookInfo.apply {
                ntu?.takeIf { this.bookList.isNullOrEmpty() == false }?.apply {
                    bookList!!.run {
                        NtuTracer.newBuilder().also {
                            it.setNtu(ntu!!)
                            // Positions start at 1; for three books this calls setRange(1, 4),
                            // which matches the index + 1 lookups of 1 to 3 below.
                            it.setRange(1, this.size + 1)
                            // A null nid is passed as an empty string.
                            it.setNid(nid ?: "")
                            it.build().apply {
                                this@run.forEachIndexed { index, bookDetailBean ->
                                    bookDetailBean.ntuModel = get(index + 1) ?: NtuTracer.defaultNtuModel()
                                    // The book's own crs is copied onto whichever model was
                                    // assigned, the default one included.
                                    bookDetailBean.ntuModel.crs = bookDetailBean.crs
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
