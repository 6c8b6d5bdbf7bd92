/*
 * Drives a search screen: each public method asks the model for an RxJava stream (hot tags, search
 * flow, predictions or full results), reshapes the emitted value in a map step, binds the stream
 * to the view's lifecycle and passes the outcome to the view. Before display, each book list gets
 * tracking models from NtuModelBuilder, looked up by position starting at 1. Full search also
 * copies shelf and last-read state from the local BookRepository. The only state kept across calls
 * is firstRequest, which turns false after the first searchBook success or error.
 */
package com.daltedex.literaturemodule.search.presenter

import androidx.lifecycle.lifecycleScope
import com.cloud.noveltracer.NtuModelBuilder
import com.cloud.noveltracer.search.NtuSearchModel
import com.daltedex.library.mvp.presenter.BasePresenter
import com.daltedex.library.utils.rx.LifecycleTransformers
import com.daltedex.library.utils.rx.subscribeNet
import com.daltedex.literaturemodule.book.read.readerpage.local.BookRepository
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.search.contract.SearchApi
import com.daltedex.literaturemodule.search.contract.SearchPresenter
import com.daltedex.literaturemodule.search.contract.SearchResultView
import com.daltedex.literaturemodule.search.bean.HotSearchTag
import com.daltedex.literaturemodule.search.bean.SearchBookBean
import com.daltedex.literaturemodule.search.bean.SearchFlowResult
import com.daltedex.literaturemodule.search.bean.SearchPredictBean
import com.daltedex.literaturemodule.search.bean.SearchPredictResult
import com.daltedex.literaturemodule.search.bean.SearchResult
import com.daltedex.literaturemodule.search.model.SearchModel
import com.daltedex.library.ezalter.EzUtil
import io.reactivex.functions.Function
import kotlin.Triple
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SearchNewPresenter : BasePresenter<SearchResultView, SearchApi>(),
    SearchPresenter {

    override fun getModelClass(): Class<out SearchApi> {
        return SearchModel::class.java
    }

    override fun loadHotSearchTags() {
        view?.showLoading()
        // HotSearchTagMapper may prepend the current book's title before the tags reach the view,
        // and any error shows the search-error state.
        model?.getHotSearchTags()?.map(HotSearchTagMapper)
            ?.compose(LifecycleTransformers.bindUntilDestroy<List<HotSearchTag>>(view))
            ?.compose(LifecycleTransformers.ioMainTransformer())?.subscribeNet {
                onSuccess {
                    view?.showHotSearchTags(it)
                }
                onError {
                    view?.showSearchError()
                }
            }
    }

    override fun loadSearchFlow() {
        model?.getSearchFlow()?.map(object : Function<SearchFlowResult, SearchFlowResult> {
            override fun apply(it: SearchFlowResult): SearchFlowResult {
                // A null ntu becomes an empty query for the tracking models.
                attachFlowNtu(it.books, it.ntu ?: "")
                return it
            }
        })?.compose(LifecycleTransformers.bindUntilDestroy<SearchFlowResult>(view))
            ?.compose(LifecycleTransformers.ioMainTransformer())?.subscribeNet {
                onSuccess {
                    // A null advTitle is passed as an empty string, and an error only hides the
                    // loading state.
                    view?.showPredictResults(it.advTitle ?: "", it.books)
                }
                onError {
                    view?.hideLoading()
                }
            }
    }

    override fun predictSearch(keyword: String) {
        model?.getSearchBookPredict(keyword)?.map(object :
            Function<SearchPredictResult, ArrayList<SearchPredictBean>?> {
            override fun apply(it: SearchPredictResult): ArrayList<SearchPredictBean>? {
                // Null candidates skip tagging and reach onSuccess as null, which shows the empty
                // state just as an empty list does.
                it.candidates?.let { list -> attachPredictNtu(list, it.ntu ?: "") }
                return it.candidates
            }
        })
            ?.compose(LifecycleTransformers.bindUntilDestroy<ArrayList<SearchPredictBean>?>(view))
            ?.compose(LifecycleTransformers.ioMainTransformer())?.subscribeNet {
                onSuccess {
                    if (it.isNullOrEmpty()) {
                        view?.showSearchEmpty()
                    } else {
                        view?.showSearchResults(it, keyword)
                    }
                }
                onError {
                    view?.hideLoading()
                }
            }
    }

    /**
     * Only decides whether searchBook's error message is delayed.
     */
    private var firstRequest = true

    override fun searchBook(keyword: String, ntuSearchModel: NtuSearchModel?) {
        view?.showLoading()
        model?.getSearchBookResult(keyword)
            ?.map(object : Function<SearchResult, Triple<ArrayList<Book>?, ArrayList<Book>?, ArrayList<Book>?>> {
                override fun apply(it: SearchResult): Triple<ArrayList<Book>?, ArrayList<Book>?, ArrayList<Book>?> {
                    // Shelf and last-read state come from the locally stored copy found by bookId,
                    // so a book not stored locally shows as unshelved with lastReadTime 0; only
                    // the primary list gets isKocResult.
                    it.books?.forEach { resultBook ->
                        val book = BookRepository.getInstance().getBookById(resultBook.bookId)
                        resultBook.shelfed = book?.shelfed ?: false
                        resultBook.isKocResult = it.isKocSearch ?: false
                        resultBook.lastReadTime = book?.lastReadTime ?: 0L
                    }
                    // The tracking query uses the response's ntu, then the caller's src, then an
                    // empty string.
                    attachBookNtu(it.books, it.ntu ?: (ntuSearchModel?.src ?: ""))
                    // Inside this let, it is the tagRecs object, so its own ntu is used; emptyRecs
                    // below is handled the same way.
                    it.tagRecs?.let {
                        it.books?.forEach { resultBook ->
                            val book = BookRepository.getInstance().getBookById(resultBook.bookId)
                            resultBook.shelfed = book?.shelfed ?: false
                            resultBook.lastReadTime = book?.lastReadTime ?: 0L
                        }
                        attachBookNtu(it.books, it.ntu ?: (ntuSearchModel?.src ?: ""))
                    }
                    it.emptyRecs?.let {
                        it.books?.forEach { resultBook ->
                            val book = BookRepository.getInstance().getBookById(resultBook.bookId)
                            resultBook.shelfed = book?.shelfed ?: false
                            resultBook.lastReadTime = book?.lastReadTime ?: 0L
                        }
                        attachBookNtu(it.books, it.ntu ?: (ntuSearchModel?.src ?: ""))
                    }
                    // first is the primary list, second the tag_rcd list, third the no_result_rcd
                    // list; onSuccess relies on this order.
                    return Triple(
                        it.books,
                        it.tagRecs?.books, it.emptyRecs?.books
                    )
                }
            })
            ?.compose(LifecycleTransformers.bindUntilDestroy<Triple<ArrayList<Book>?, ArrayList<Book>?, ArrayList<Book>?>>(view))
            ?.compose(LifecycleTransformers.ioMainTransformer())?.subscribeNet {
                onSuccess {
                    // The first non-empty list wins: if books is empty and tagRecs holds 3 books,
                    // the second branch shows an empty primary list with those 3, and if both are
                    // empty the emptyRecs books, possibly null, go to showBookResults.
                    when {
                        !it.first.isNullOrEmpty() -> {
                            // The !! cannot fail here, because isNullOrEmpty has just been
                            // checked.
                            view?.showBookResultsWithRecommend(it.first!!, it.second, keyword, ntuSearchModel)
                        }
                        !it.second.isNullOrEmpty() -> {
                            view?.showBookResultsWithRecommend(ArrayList(), it.second, keyword, ntuSearchModel)
                        }
                        else -> {
                            view?.showBookResults(it.third, keyword, ntuSearchModel)
                        }
                    }
                    firstRequest = false
                }
                onError {
                    // On the first request the no-result state is shown after a short delay
                    if (firstRequest) {
                        // The 500 ms wait runs in the view's lifecycleScope, so it is cancelled if
                        // that lifecycle is destroyed first.
                        view?.lifecycleScope?.launch(Dispatchers.Main) {
                            delay(500)
                            view?.showNoMoreResults()
                        }
                    } else {
                        view?.showNoMoreResults()
                    }
                    // After the first outcome of either kind, later errors show the message at
                    // once.
                    firstRequest = false
                }
            }
    }

    private fun attachFlowNtu(
        list: List<SearchBookBean>?, ntuKeyword: String
    ) {
        val requestBuilder = NtuModelBuilder.newRequest()
        requestBuilder.withQuery(ntuKeyword)
        // Models are read at index + 1, so for 3 items entries 1 to 3 are used, and any missing
        // entry falls back to createEmpty().
        requestBuilder.addPageRange(1, (list?.size ?: 0) + 1)
        val models = requestBuilder.buildModels()
        list?.forEachIndexed { index, item ->
            val ntuModel = item.book
            // An item without a book still uses up its position, so later items keep their list
            // positions.
            if (ntuModel != null) {
                val model = models[index + 1] ?: NtuModelBuilder.createEmpty()
                ntuModel.ntuModel = model
            }
            val book = item.book
            if (book != null) {
                // crs is copied onto the model just assigned, so this has to follow the
                // assignment.
                val crs = book.crs
                book.ntuModel.crs = crs
            }
        }
    }

    private fun attachPredictNtu(
        list: List<SearchPredictBean>?, ntuKeyword: String
    ) {
        val requestBuilder = NtuModelBuilder.newRequest()
        requestBuilder.withQuery(ntuKeyword)
        requestBuilder.addPageRange(1, (list?.size ?: 0) + 1)
        requestBuilder.withPushId("")
        val models = requestBuilder.buildModels()
        // Only flagged beans get a model, numbered from 1 in list order
        var pos = 0
        list?.forEach { book ->
            if (book.isBookDetail()) {
                pos++
                val ntuModel = models[pos] ?: NtuModelBuilder.createEmpty()
                book.ntuModel = ntuModel
            }
        }
    }

    private fun attachBookNtu(
        list: List<Book>?, ntuKeyword: String
    ) {
        val requestBuilder = NtuModelBuilder.newRequest()
        requestBuilder.withQuery(ntuKeyword)
        requestBuilder.addPageRange(1, (list?.size ?: 0) + 1)
        requestBuilder.withPushId("")
        val models = requestBuilder.buildModels()
        list?.forEachIndexed { index, book ->
            val ntuModel = models[index + 1] ?: NtuModelBuilder.createEmpty()
            book.ntuModel = ntuModel
            // The crs copy has to come after the assignment, or it would land on the book's
            // previous model.
            book.ntuModel.crs = book.crs
        }
    }

    private object HotSearchTagMapper : Function<List<HotSearchTag>, List<HotSearchTag>> {
        override fun apply(it: List<HotSearchTag>): List<HotSearchTag> {
            // The mapper returns a new mutable copy, so the list it was given is never changed.
            val mutableList = it.toMutableList()
            // Only when EzUtil.isNewCampEligible() returns true and the current book has never
            // been read (lastReadTime at or below 0) is its title put first in the tags.
            if (EzUtil.isNewCampEligible()) {
                BookRepository.getInstance().getCurrentBook()?.let {
                    if (it.lastReadTime <= 0) {
                        val searchHistory = HotSearchTag(it.bookTitle)
                        mutableList.add(0, searchHistory)
                    }
                }
            }
            return mutableList
        }
    }
}
