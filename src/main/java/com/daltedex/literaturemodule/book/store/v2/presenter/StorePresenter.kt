/*
 * Loads book-store pages for the view and reshapes them before display. A tab selection waits for
 * the activation callback, updates the account, then fetches a page through the model. The
 * response's sections get tracking models attached, some sections are expanded into one entry per
 * book or card, and a paging flag is computed. The response nid is kept in a field because the
 * tracking step, the labels and the view all read it, so it must be stored before tracking models
 * are built.
 */
package com.daltedex.literaturemodule.book.store.v2.presenter

import com.cloud.noveltracer.NtuModelBuilder
import com.daltedex.dialer.base.account.AccountManager
import com.daltedex.library.ezalter.EzUtil
import com.daltedex.library.mvp.presenter.BasePresenter
import com.daltedex.library.utils.PrefsManager
import com.daltedex.library.utils.rx.LifecycleTransformers
import com.daltedex.library.utils.rx.subscribeNet
import com.daltedex.literaturemodule.book.store.v2.contract.BookCityCallback
import com.daltedex.literaturemodule.book.store.v2.contract.BookCityView
import com.daltedex.literaturemodule.book.store.v2.contract.BookStoreModel
import com.daltedex.literaturemodule.book.store.v2.data.BookCityEntity
import com.daltedex.literaturemodule.book.store.v2.data.StoreResult
import com.daltedex.literaturemodule.book.store.v2.model.BookStoreModelImpl
import com.dorvitec.business.func.record.activate.ActivateHelper
import com.dorvitec.business.wwkk

class StorePresenter : BasePresenter<BookCityView, BookStoreModel>(), BookCityCallback {

    /**
     * Replaced by the nid of each fetched response; used as the push id for tracking requests,
     * copied onto labels and passed to the view.
     */
    private var nid: String? = null

    /**
     * Sent to the model as the page size of every fetch.
     */
    private var pageSize = 10

    /**
     * Written inside the map step of fetch and read by its success handler when the books are
     * handed to the view.
     */
    private var hasMore: Boolean = false

    override fun getModelClass(): Class<out BookStoreModel> = BookStoreModelImpl::class.java

    override fun onCityTabSelected(page: Int, pageType: Int) {
        // The fetch runs only after ActivateHelper reports success, and the account is updated
        // before it starts; each tab selection registers another callback.
        ActivateHelper.addCallback(object : ActivateHelper.SuccessCallback {
            override fun onSuccess() {
                AccountManager.getInstance().updateAccount(wwkk.getToken(), wwkk.getNid())
                fetch(page, pageType)
            }
        })
    }

    // Appends every card of the "maybe like" section to the list as an entry of its own.
    private fun MutableList<BookCityEntity>?.expandMaybeLikeCards() {
        // Only the first section of type 34 is expanded, and a null list or a list without one is
        // left as is. Each card becomes a type -12 entry appended to the end of the list.
        val maybeLiked = this?.firstOrNull { it.type == 34 }
        maybeLiked?.also { section ->
            section.type = 34
            section.cards?.forEachIndexed { index, card ->
                val pos = index + 1
                val cardEntity = BookCityEntity().apply {
                    card.book?.also { book ->
                        book.ntuModel = NtuModelBuilder.createFromQuery(section.ntu
                                ?: "").apply { withIndex(pos) }.build()
                    }
                    card.book?.ntuModel?.tracing = card.book?.tracing
                    // A card of type 1 that has a book uses the ntu built for that book; any other
                    // card falls back to the section's raw ntu.
                    ntu = if (card.type == 1 && card.book != null) {
                        card.book?.ntuModel?.ntu
                    } else {
                        section.ntu ?: ""
                    }
                    title = section.title
                    type = -12
                    book = card.book
                    book?.ntuModel?.crs = card.book?.crs ?: 0
                }
                this@expandMaybeLikeCards?.add(cardEntity)
            }
        }
        maybeLiked?.cards?.toMutableList()?.clear()
    }

    // Gives banners, books, ranking books and labels of each section their tracking data.
    private fun MutableList<BookCityEntity>?.attachNtuModels() {
        // Banners and books each get one request keyed by the section ntu and the current nid, so
        // nid must be set before this runs. Models come back in a map keyed by 1-based position,
        // and a missing position gets an empty model; for example 3 banners request range (1, 4)
        // and read keys 1, 2 and 3.
        this?.forEach { section ->
            if (section.banners != null) {
                val requestBuilder = NtuModelBuilder.newRequest().apply {
                    withQuery(section.ntu ?: "")
                    addPageRange(1, (section.banners?.size ?: 0) + 1)
                    withPushId(nid ?: "")
                }

                val ntuMap = requestBuilder.buildModels()

                section.banners?.forEachIndexed { index, b ->
                    val model = ntuMap[index + 1] ?: NtuModelBuilder.createEmpty()
                    b.ntuModel = model
                    b.ntuModel.crs = b.is_crs ?: 0
                }
            }
            if (section.books != null) {
                val requestBuilder = NtuModelBuilder.newRequest().apply {
                    withQuery(section.ntu ?: "")
                    addPageRange(1, (section.books?.size ?: 0) + 1)
                    withPushId(nid ?: "")
                }

                val ntuMap = requestBuilder.buildModels()

                section.books?.forEachIndexed { index, b ->
                    val model = ntuMap[index + 1] ?: NtuModelBuilder.createEmpty()
                    b.ntuModel = model
                    b.ntuModel.crs = b.crs
                    b.ntuModel.tracing = b.tracing
                }
            }
            // Rankings are handled one by one with each ranking's own ntu rather than the
            // section's, and their books get type 2 when release mode is enabled and 0 otherwise.
            if (section.rankings != null) {
                section.rankings?.forEach { r ->
                    val requestBuilder = NtuModelBuilder.newRequest().apply {
                        withQuery(r.ntu ?: "")
                        addPageRange(1, (r.books?.size ?: 0) + 1)
                        withPushId(nid ?: "")
                    }

                    val ntuMap = requestBuilder.buildModels()

                    r.books?.forEachIndexed { index, b ->
                        val model = ntuMap[index + 1]
                                ?: NtuModelBuilder.createEmpty()
                        b.ntuModel = model
                        b.ntuModel.crs = b.crs
                        b.ntuModel.tracing = b.tracing
                        b.type = if (EzUtil.isReleaseEnabled()) 2 else 0
                    }
                }
            }
            // Labels get no model, only the section ntu and the current nid.
            if (section.labels != null) {
                section.labels?.forEach { l ->
                    l.ntu = section.ntu
                    l.nid = nid
                }
            }
        }
    }

    private fun fetch(page: Int, pageType: Int) {
        model?.fetchStoreResult(page, pageType, pageSize)
                ?.compose(LifecycleTransformers.bindUntilDestroy(view))
                ?.map {
                    // Works on a mutable copy of the sections so entries can be appended and
                    // removed; nid is stored before attachNtuModels, which reads it.
                    val sections = it.sections?.toMutableList()
                    nid = it.nid
                    sections.attachNtuModels()

                    // On the last page of page type 104, with the personalized switch on (it
                    // counts as 1 when unset), a type 10 section with a fixed title and ntu is
                    // appended; it carries no books, so if the recommend step picks it nothing is
                    // expanded.
                    if (it.lastPage && pageType == 104) {
                        if (PrefsManager.getInstance().getInt("key_personalized_switch", 1) == 1) {
                            sections?.add(BookCityEntity().apply {
                                type = 10
                                title = "猜你喜欢"
                                ntu = "6170017000"
                            })
                        }
                    }

                    // Page type 108 in debug or release mode gets the maybe-like cards expanded;
                    // in every other case the first type 34 section is dropped.
                    if (pageType == 108 && (EzUtil.isDebugEnabled() || EzUtil.isReleaseEnabled())) {
                        sections.expandMaybeLikeCards()
                    } else {
                        val maybeLiked = sections?.firstOrNull { it.type == 34 }
                        maybeLiked?.let {
                            sections?.remove(it)
                        }
                    }

                    // Only the first section of type 10 or 28 is expanded. A type 28 section is
                    // relabelled -3 and its book entries keep type 28, while the entries of a type
                    // 10 section get -12.
                    val recommendGroup = sections?.firstOrNull { it.type == 10 || it.type == 28 }
                    recommendGroup?.also { recommend ->
                        if (recommend.type == 28) {
                            recommend.type = -3
                        }
                        recommend.books?.also { books ->
                            books.forEach { b ->
                                sections?.add(BookCityEntity().apply {
                                    // indexOf finds the first occurrence, so a book object listed
                                    // twice gets the same index both times.
                                    ntu = NtuModelBuilder.createFromQuery(recommend.ntu!!)
                                            .apply { withIndex(books.indexOf(b) + 1) }.build().ntu
                                    type = if (recommend.type == -3) 28 else -12
                                    book = b
                                    title = recommend.title
                                })
                                b.ntuModel.crs = b.crs
                            }
                        }
                    }
                    recommendGroup?.books?.toMutableList()?.clear()
                    val storeResult = StoreResult().apply {
                        this.sections = sections
                        lastPage = it.lastPage
                    }
                    // Computed from the finished list, after all removals and appends, so the
                    // first-section check sees what the view will get.
                    hasMore = shouldEndPaging(pageType, storeResult)
                    sections
                }
                ?.compose(LifecycleTransformers.ioMainTransformer())
                ?.subscribeNet {
                    onSuccess {
                        // A null or empty list and any error both lead to onCityRefresh instead of
                        // showing books.
                        if (it.isNullOrEmpty())
                            view?.onCityRefresh()
                        else
                            view?.showCityBooks(it, hasMore, nid)

                    }
                    onError {
                        it.message
                        view?.onCityRefresh()
                    }
                }
    }

    /**
     * Returns false whenever the page is not the last one. On a last page, mixed pages return true
     * unless the first section has type 12, 28 or -12, and an empty list counts as type -1, so it
     * gives true. Page type 104 returns true only when the personalized switch is off, and any
     * other type returns true. Example: the last page of type 108 that starts with a type 28
     * section gives false.
     */
    private fun shouldEndPaging(pageType: Int, result: StoreResult): Boolean {
        return if (!result.lastPage) {
            false
        } else {
            if (isMixedSectionPage(pageType)) {
                12 != (result.sections?.firstOrNull()?.type ?: -1)
                        && 28 != (result.sections?.firstOrNull()?.type ?: -1)
                        && -12 != (result.sections?.firstOrNull()?.type ?: -1)
            } else {
                if (pageType == 104) {
                    PrefsManager.getInstance().getInt("key_personalized_switch", 1) != 1
                } else true
            }
        }
    }

    /**
     * Page types 101, 102, 103 and 108 are the ones whose paging depends on the type of the first
     * section.
     */
    private fun isMixedSectionPage(pageType: Int): Boolean = when (pageType) {
        101, 108, 102, 103 -> true
        else -> false
    }


}
