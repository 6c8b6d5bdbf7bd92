/*
 * Loads the store feed and hands the results to the presenter. setRefreshing reads up to five
 * local reading records, then loadDiscoverBooks builds a request and fetches it on the io
 * scheduler. processFlowData enriches the response in place on that thread, and the result reaches
 * the presenter on the main thread. onLoadFailed fetches a fallback rank list through
 * StoreFlowMapper, and showEmpty pages through cached you-might-like books. Each subscription is
 * added to the presenter and removed from it in both its success and error callbacks.
 */
package com.daltedex.literaturemodule.book.store.flow.model

import com.cloud.noveltracer.NtuModelBuilder
import com.daltedex.library.ezalter.EzUtil
import com.daltedex.library.mvp.model.BaseModel
import com.daltedex.literaturemodule.book.read.readerpage.local.BookRepository
import com.daltedex.literaturemodule.book.read.util.ReadTimeTracker
import com.daltedex.literaturemodule.book.shelf.ContinueReadingHelper
import com.daltedex.literaturemodule.book.store.flow.model2.FlowModule
import com.daltedex.literaturemodule.book.store.flow.model2.StoreFlowRequest
import com.daltedex.literaturemodule.book.store.flow.model2.StoreFlowResponse
import com.daltedex.literaturemodule.book.store.flow.contract.StoreFlowView
import com.daltedex.literaturemodule.book.store.flow.net.StoreFlowRepository
import com.daltedex.literaturemodule.book.store.flow.presenter.StoreFlowPresenter
import com.daltedex.literaturemodule.data.db.entity.Book
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class StoreFlowModel : BaseModel(), StoreFlowView {

    /**
     * Null until setPresenter is called; every callback uses a safe call, so results are dropped
     * without one.
     */
    private var presenter: StoreFlowPresenter? = null

    fun setPresenter(presenter: StoreFlowPresenter) {
        this.presenter = presenter
    }

    override fun setRefreshing(autoRefresh: Boolean) {
        // The ids from the records' first list become readBookIds and the second value becomes
        // lastReadBid; a null result gives an empty list and null.
        ContinueReadingHelper.queryLocalRecords(5) { it ->
            val bids = ArrayList<Long>()
            it?.first?.forEach { bs ->
                bids.add(bs.bookId)
            }
            loadDiscoverBooks(bids, it?.second, autoRefresh)
        }
    }


    override fun showEmpty() {
        // Served from books cached by processFlowData rather than from a network call.
        presenter?.showBooks(YouMayLikeModel.loadNextPage())
    }

    override fun onLoadFailed() {
        // Declared before the chain so both callbacks can refer to it when removing it from the
        // presenter.
        var disposable: Disposable? = null
        disposable = StoreFlowRepository.fetchSearchSelectList()
                .map(StoreFlowMapper)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    presenter?.showRankList(it)
                    presenter?.removeDisposable(disposable)
                }, Consumer {
                    // On error the rank list is still shown, with null.
                    presenter?.showRankList(null)
                    presenter?.removeDisposable(disposable)
                })
        presenter?.addDisposable(disposable)
    }

    private fun loadDiscoverBooks(readBookIds: List<Long>, lastReadBid: Long?, autoRefresh: Boolean) {
        var disposable: Disposable? = null
        val expGroups = ArrayList<String>()
        // The V2 group is added only when the flag is set and always comes first; with the flag
        // on, the list is "DIV_discover_V2:1", "DIV_Discover_V4_0408:1".
        if (EzUtil.isDiscoverV2) expGroups.add("DIV_discover_V2:1")
        expGroups.add("DIV_Discover_V4_0408:1")

        val request = StoreFlowRequest(
                expGroups = expGroups,
                readBookIds = readBookIds,
                lastDeepBid = ReadTimeTracker.getLastDeepReadBook(),
                lastReadBid = lastReadBid,
                advBookForceInsert = EzUtil.isAudioTrailerEligible(),
                autoRefresh = autoRefresh
        )

        disposable = StoreFlowRepository.fetchBookCity(request)
                .map {
                    it.data?.let { data ->
                        processFlowData(data)
                    }
                    it
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    presenter?.onFeedLoaded(it?.data)
                    presenter?.removeDisposable(disposable)
                }, Consumer {
                    // On error the feed is reported as null.
                    presenter?.onFeedLoaded(null)
                    presenter?.removeDisposable(disposable)
                })
        presenter?.addDisposable(disposable)

    }

    /**
     * Mutates the modules in place: it attaches tracking models and local shelf state to each book
     * and may insert a tags module.
     */
    private fun processFlowData(response: StoreFlowResponse) {
        response.flows?.let { module ->
            val readableBooks = BookRepository.getInstance().getReadableBooks()
            // If local books share an id, the last one wins.
            val idsMap = readableBooks.associateBy({ it.bookId }, { it })
            val listIdBooks = BookRepository.getInstance().getBooksPage(
                    daysBefore = EzUtil.labelReadingDay,
                    limit = EzUtil.labelReadingLimit,
                    offset = EzUtil.labelReadingChapter)
            // Books whose ids are in this page get isReading set in mergeShelfState.
            val ids = ArrayList<Long>()
            listIdBooks.forEach {
                ids.add(it.bookId)
            }
            // i is the module's index in the list before any insertion, because the tags module is
            // added only after the loop.
            var i = 0
            var yuModulePos = -1
            var yuModuleTitle = "You Might Like"
            for (model in module) {
                if (model.moduleName == "ranking") {
                    model.rankItems?.forEach { item ->
                        val ntuBuilder = NtuModelBuilder.newRequest()
                        ntuBuilder.withQuery(item.ntu ?: "")
                        // Models are read at index + 1 for each book, and any absent entry falls
                        // back to createEmpty().
                        ntuBuilder.addPageRange(1, (item.books?.size ?: 0) + 1)
                        val ntu = ntuBuilder.buildModels()
                        item.books?.forEachIndexed { index, bean ->
                            bean.ntuModel = ntu.getOrElse(index + 1) { NtuModelBuilder.createEmpty() }
                            // crs and tracing are copied after assignment, so a fallback empty
                            // model carries them too.
                            bean.ntuModel.crs = bean.crs
                            bean.ntuModel.tracing = bean.tracing
                            bean.isQueryDB = true
                            val bookDB = idsMap[bean.bookId]
                            mergeShelfState(bean, bookDB, ids)

                        }
                    }
                } else {
                    val ntuBuilder = NtuModelBuilder.newRequest()
                    ntuBuilder.withQuery(model.ntu ?: "")
                    ntuBuilder.addPageRange(1, (model.books?.size ?: 0) + 1)
                    val ntuModelsMap = ntuBuilder.buildModels()
                    model.books?.forEachIndexed { index, bean ->
                        bean.ntuModel = ntuModelsMap.getOrElse(index + 1) { NtuModelBuilder.createEmpty() }
                        bean.ntuModel.crs = bean.crs
                        bean.ntuModel.tracing = bean.tracing
                        bean.isQueryDB = true
                        val bookDB = idsMap[bean.bookId]
                        mergeShelfState(bean, bookDB, ids)
                    }
                    // The full list is stored in YouMayLikeModel and the module keeps only the
                    // first page; later pages come from loadNextPage.
                    if (model.moduleName == "you_might_like") {
                        YouMayLikeModel.setBooks(model.books)
                        model.books = YouMayLikeModel.getFirstPage()
                        // If several modules have this name, the last one sets the position and
                        // title.
                        yuModulePos = i
                        yuModuleTitle = model.moduleTitle ?: yuModuleTitle
                    }
                }
                i++
            }
            YouMayLikeModel.setTagModule(response.likeTags)
            // Example: you_might_like at index 3 flags the module at 2, and the tags module goes
            // in at 3, which pushes you_might_like to 4. At index 0, getOrNull(-1) is null, so no
            // module is flagged.
            if (YouMayLikeModel.isReady() && yuModulePos >= 0) {
                val yuModule = FlowModule("you_might_like_tags", yuModuleTitle)
                module.getOrNull(yuModulePos - 1)?.nextYouMayLikeTags = true
                module.add(yuModulePos, yuModule)
            }
        }
    }

    /**
     * Does nothing when no local book matches. chapterUpdated is only ever set to true: for a
     * shelved book with a newest chapter of 120 against a local 118 it becomes true, and a newest
     * chapter of 0 skips the check.
     */
    private fun mergeShelfState(bean: Book, bookDB: Book?, ids: List<Long>) {
        bookDB?.let {
            bean.shelfed = it.shelfed
            bean.lastReadTime = it.lastReadTime
            if (it.shelfed && bean.bookChapterNumberNewest > 0 && bean.bookChapterNumberNewest != it.bookChapterNumber)
                bean.chapterUpdated = true
            if (ids.contains(bean.bookId))
                bean.isReading = true
        }
    }
}
