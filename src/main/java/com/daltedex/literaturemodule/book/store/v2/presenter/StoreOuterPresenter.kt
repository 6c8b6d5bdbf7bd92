/*
 * Fetches a secondary store page for a type and kind, prepares its sections, and passes them to
 * the view. The request is bound to the view's lifecycle and composed with a thread transformer.
 * The map step gives every book in each section and ranking a tracking model. It then flattens the
 * first type 10 section into one type 11 entry per book and records that section's ntu and book
 * count in the presenter's fields. A null or empty list, or an error, ends in the empty state.
 */
package com.daltedex.literaturemodule.book.store.v2.presenter

import com.cloud.noveltracer.NtuModelBuilder
import com.daltedex.library.mvp.presenter.BasePresenter
import com.daltedex.library.utils.rx.LifecycleTransformers
import com.daltedex.library.utils.rx.subscribeNet
import com.daltedex.literaturemodule.book.store.v2.contract.StoreSecondaryCallback
import com.daltedex.literaturemodule.book.store.v2.contract.StoreSecondaryModel
import com.daltedex.literaturemodule.book.store.v2.contract.StoreSecondaryView
import com.daltedex.literaturemodule.book.store.v2.data.FinishBookBean
import com.daltedex.literaturemodule.book.store.v2.data.StoreSecondaryData
import com.daltedex.literaturemodule.book.store.v2.data.StoreSecondaryEntity
import com.daltedex.literaturemodule.book.store.v2.model.StoreOuterApi
import com.daltedex.literaturemodule.data.db.entity.Book

class StoreOuterPresenter : BasePresenter<StoreSecondaryView, StoreSecondaryModel>(), StoreSecondaryCallback {

    /**
     * ntuId and bookCount are set only when a type 10 section exists and are not reset otherwise,
     * so a response without one leaves the earlier values.
     */
    var ntuId: String? = null
    var bookCount: Int = 0

    override fun getModelClass(): Class<out StoreSecondaryModel> {
        return StoreOuterApi::class.java
    }

    override fun onSecondaryChanged(type: Int, kind: String) {
        model?.fetchSecondary(type, kind)
                ?.compose(LifecycleTransformers.bindUntilDestroy(view))
                ?.compose(LifecycleTransformers.ioMainTransformer())
                ?.map { t: StoreSecondaryData ->
                    val list = t.sections?.toMutableList()

                    // Models are attached before the type 10 books are converted, because
                    // toFinishBook carries each book's ntuModel into its type 11 entry.
                    attachNtuModels(list, t.nid)

                    // the section of type 10 is expanded into one entry of type 11 per book
                    t.sections?.firstOrNull { s -> s.type == 10 }?.also { booksEntity ->
                        ntuId = booksEntity.ntu
                        bookCount = booksEntity.books?.size ?: 0
                        booksEntity.books?.forEach {
                            val bookEntity = StoreSecondaryEntity(0, null, null, null, null, null, null, toFinishBook(it))
                            bookEntity.type = 11
                            // New entries go after all sections in book order: [A, S10 with 3
                            // books, B] becomes [A, S10, B, 11, 11, 11].
                            list?.add(bookEntity)
                        }
                        // The section stays in the list with no books. The list holds the same
                        // entity object, so the cleared books are seen there too.
                        booksEntity.books = null
                    }
                    return@map list
                }
                ?.subscribeNet {
                    onSuccess {
                        if (it == null || it.isEmpty()) {
                            view?.showSecondaryEmpty()
                        } else {
                            view?.showSecondaryBooks(it, ntuId, bookCount)
                        }
                    }
                    onError {
                        view?.showSecondaryEmpty()
                    }
                }
    }

    private fun attachNtuModels(list: MutableList<StoreSecondaryEntity>?, pushId: String?) {
        list?.forEach { entity ->
            entity.books?.also { books ->
                val models = NtuModelBuilder.newRequest().run {
                    withQuery(entity.ntu ?: "")
                    // Book index i takes the model keyed i + 1, so positions count from 1: three
                    // books use keys 1 to 3. A key the builder did not produce falls back to an
                    // empty model.
                    addPageRange(1, books.size + 1)
                    withPushId(pushId ?: "")
                    buildModels()
                }
                books.forEachIndexed { index, book ->
                    book.ntuModel = models[index + 1] ?: NtuModelBuilder.createEmpty()
                    // The book's crs is copied onto whichever model it received, including the
                    // empty fallback.
                    book.ntuModel.crs = book.crs
                }
            }
            entity.ranking?.also { ranking ->
                val models = NtuModelBuilder.newRequest().run {
                    withQuery(entity.ntu ?: "")
                    // A ranking with null books builds with range (1, 1) and assigns nothing.
                    addPageRange(1, (ranking.books?.size ?: 0) + 1)
                    withPushId(pushId ?: "")
                    buildModels()
                }
                ranking.books?.forEachIndexed { index, book ->
                    book.ntuModel = models[index + 1] ?: NtuModelBuilder.createEmpty()
                    book.ntuModel.crs = book.crs
                }
            }
        }
    }

    companion object {
        /**
         * Only the listed fields are set; any other field keeps the value FinishBookBean() gives
         * it.
         */
        fun toFinishBook(book: Book) = FinishBookBean().apply {
            this.bookId = book.bookId
            this.bookCoverImage = book.bookCoverImage
            this.bookIsFinished = book.bookIsFinished
            this.crs = book.crs
            this.bookTitle = book.bookTitle
            this.isExclusive = book.isExclusive
            this.ntuModel = book.ntuModel
            this.bookTags = book.bookTags
            this.bookDesc = book.bookDesc
            this.popularity = book.popularity
            this.rating = book.rating
            this.bookBClassificationName = book.bookBClassificationName
        }
    }
}
