/*
 * Presents a secondary store list. onLabelLoaded loads the sections for a label, tags every book
 * with a tracking model from NtuModelBuilder, and unfolds the books of the type 10 section into
 * single-book rows. hideLabels fetches further recommended books in pages of pageSize and appends
 * them. Both loads share nid and page: the first load, or onLabelSelected, sets the query and the
 * count of books already shown, and each later page builds its indices from them. hideLabels does
 * nothing until nid is set.
 */
package com.daltedex.literaturemodule.book.store.v2.presenter

import com.cloud.noveltracer.NtuModelBuilder
import com.daltedex.library.mvp.presenter.BasePresenter
import com.daltedex.library.utils.rx.LifecycleTransformers
import com.daltedex.library.utils.rx.subscribeNet
import com.daltedex.literaturemodule.book.store.v2.model.SecondaryStoreModelImpl
import com.daltedex.literaturemodule.book.store.v2.contract.StoreLabelCallback
import com.daltedex.literaturemodule.book.store.v2.contract.StoreRecommendModel
import com.daltedex.literaturemodule.book.store.v2.contract.StoreSecondaryListView
import com.daltedex.literaturemodule.book.store.v2.data.StoreSecondaryEntity
import com.daltedex.literaturemodule.data.net.module.book.RecommendBooksResult

class StoreSecondaryPresenter : BasePresenter<StoreSecondaryListView, StoreRecommendModel>(), StoreLabelCallback {

    /**
     * Query that later pages are built from; while it is null, hideLabels returns without a
     * request.
     */
    var nid: String? = null
    /**
     * Number of books already indexed for nid; the next request and the next book indices start at
     * page + 1.
     */
    var page: Int = 0
    var hasMore = false
    val pageSize: Int = 20

    override fun getModelClass(): Class<out StoreRecommendModel> = SecondaryStoreModelImpl::class.java

    override fun onLabelLoaded(labelId: Int, kind: String) {
        model?.fetchSecondaryData(labelId, kind)
                ?.compose(LifecycleTransformers.bindUntilDestroy(view))
                ?.compose(LifecycleTransformers.ioMainTransformer())
                ?.map {
                    // Works on a copy of the sections list so rows can be appended, but the
                    // section objects are shared, so clearing books below changes them in place.
                    it.sections?.toMutableList().also { list ->
                        attachSectionNtuModels(list, it.nid)
                        // the books of the type 10 section are unfolded into single-book entries of type 11
                        val last = it.sections?.find { section -> section.type == 10 }
                        last?.let { lastSection ->
                            nid = lastSection.ntu
                            // A type 10 section with 4 books sets page to 4, so the next
                            // hideLabels asks for index 5.
                            page = lastSection.books?.size ?: 0
                            lastSection.books?.forEach { book ->
                                val entity = StoreSecondaryEntity(0, null, null, null, null, null, null, StoreOuterPresenter.toFinishBook(book)).apply {
                                    type = 11
                                }
                                // Rows go to the end of the list, after all sections, not next to
                                // their section.
                                list?.add(entity)
                            }
                            // Clearing the section's own books keeps them from showing twice, once
                            // inside the section and once as rows.
                            lastSection.books = null
                        }
                    }
                }
                ?.subscribeNet {
                    onSuccess {
                        // A null or empty list keeps the loading state instead of replacing the
                        // shown rows.
                        if (it != null && it.isNotEmpty()) {
                            view?.replaceSecondaryBooks(it)
                        } else {
                            view?.showSecondaryLoading()
                        }
                    }

                    onError {
                        view?.showSecondaryLoading()
                    }
                }
    }

    override fun onLabelSelected(labelRequest: String?, labelIndex: Int) {
        // Overrides the position set by onLabelLoaded, so the next hideLabels continues from this
        // query at labelIndex + 1.
        nid = labelRequest
        page = labelIndex
    }

    override fun hideLabels() {
        // The elvis return leaves without any request when no query is known.
        val lastNtu = NtuModelBuilder.createFromQuery(nid ?: return)
                .apply { withIndex(page + 1) }
                .build()
                .ntu
        model?.fetchRecommendBooks(pageSize, lastNtu)
                ?.compose(LifecycleTransformers.bindUntilDestroy(view))
                ?.compose(LifecycleTransformers.ioMainTransformer())
                ?.map {
                    // Indices are attached before page is advanced below. With page 4 and three
                    // books, the books get 5, 6 and 7, and page ends at 7.
                    nid?.let { nonNulNid ->
                        attachNtuToBooks(it, nonNulNid)
                    }

                    val entities = mutableListOf<StoreSecondaryEntity>()
                    it.books.forEach { book ->
                        val entity = StoreSecondaryEntity(0, null, null, null, null, null, null, StoreOuterPresenter.toFinishBook(book)).apply {
                            type = 11
                        }
                        entities.add(entity)
                        page++
                    }
                    entities
                }
                ?.subscribeNet {
                    onSuccess {
                        hasMore = it.isEmpty() || it.size < pageSize
                        view?.appendSecondaryBooks(it, hasMore)
                    }

                    onError {
                        view?.showSecondaryError()
                    }
                }

    }

    /**
     * Gives each book a model from the query with index page + i + 1 and the result's nid as push
     * id, then copies the book's crs into it. It relies on page not yet counting these books.
     */
    fun attachNtuToBooks(it: RecommendBooksResult?, lastNtu: String) {
        it?.books?.forEachIndexed { i, book ->
            val ntuModel = NtuModelBuilder.createFromQuery(lastNtu).apply {
                withIndex(page + i + 1)
                withPushId(it.nid.orEmpty())
            }.build()
            book.ntuModel = ntuModel
            book.ntuModel.crs = book.crs
        }
    }

    /**
     * For every entity, builds one request per book list, plain books and ranking books, over
     * pages 1 to size + 1 with the entity's ntu as query.
     */
    private fun attachSectionNtuModels(list: List<StoreSecondaryEntity>?, pushId: String?) {
        list?.forEach { storeSecondaryEntity ->
            storeSecondaryEntity.books?.let {
                val requestBuilder = NtuModelBuilder.newRequest().apply {
                    withQuery(storeSecondaryEntity.ntu.orEmpty())
                    addPageRange(1, it.size + 1)
                    withPushId(pushId.orEmpty())
                }

                val modelMap = requestBuilder.buildModels()
                it.forEachIndexed { i, book ->
                    val ntuModel = modelMap[i + 1] ?: NtuModelBuilder.createEmpty()
                    book.ntuModel = ntuModel
                    book.ntuModel.crs = book.crs
                }
            }

            storeSecondaryEntity.ranking?.let {
                val requestBuilder = NtuModelBuilder.newRequest().apply {
                    withQuery(storeSecondaryEntity.ntu.orEmpty())
                    addPageRange(1, (it.books?.size ?: 0) + 1)
                    withPushId(pushId.orEmpty())
                }


                val modelMap = requestBuilder.buildModels()
                it.books?.forEachIndexed { i, book ->
                    val ntuModel = modelMap[i + 1] ?: NtuModelBuilder.createEmpty()
                    book.ntuModel = ntuModel
                    book.ntuModel.crs = book.crs
                }
            }
        }
    }
}
