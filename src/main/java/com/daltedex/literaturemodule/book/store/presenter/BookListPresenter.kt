/*
 * Loads one book list through the model class returned by getModelClass and shows a loading state
 * once the request is subscribed. On success it attaches a tracking model to every book and hands
 * the list info to the view. On error it shows the error message and then the empty state.
 */
package com.daltedex.literaturemodule.book.store.presenter

import com.cloud.noveltracer.NtuEntrance
import com.cloud.noveltracer.NtuLayout
import com.cloud.noveltracer.NtuModelBuilder
import com.daltedex.library.mvp.presenter.BasePresenter
import com.daltedex.library.utils.rx.LifecycleTransformers
import com.daltedex.library.utils.rx.subscribeNet
import com.daltedex.literaturemodule.book.store.contract.BookListModel
import com.daltedex.literaturemodule.book.store.contract.BookListView
import com.daltedex.literaturemodule.book.store.contract.IBookListPresenter
import com.daltedex.literaturemodule.book.store.model.BookListModel as BookListModelImpl

class BookListPresenter : BasePresenter<BookListView, BookListModel>(), IBookListPresenter {

    override fun getModelClass(): Class<out BookListModel> = BookListModelImpl::class.java

    override fun requestBookList(bookListId: String) {
        // If no model is bound, the safe calls skip the whole request and the view is never
        // updated.
        model?.loadBookList(bookListId)
            ?.compose(LifecycleTransformers.bindUntilDestroy(view))
            ?.compose(LifecycleTransformers.ioMainTransformer())
            ?.subscribeNet {
                onSubscribe {
                    view?.showLoading()
                }
                onSuccess { books ->
                    val builder = NtuModelBuilder.newRequest()
                    builder.withEntranceAndLayout(NtuEntrance.BOOK_LIST_DETAIL, NtuLayout.MULTI_1R)
                    // The range passes 1 and the book count plus one, so three books give 1 to 4,
                    // and a missing book list gives 1 to 1.
                    builder.addPageRange(1, (books?.bookListInfo?.bookListAllBookInfo?.size ?: 0) + 1)
                    val requestBuilder = builder.buildModels()
                    // Tracking models are keyed by position, starting at 1
                    books?.bookListInfo?.bookListAllBookInfo?.forEachIndexed { index, bean ->
                        bean.ntuModel = requestBuilder.get(index + 1) ?: NtuModelBuilder.createEmpty()
                    }
                    // The view gets the list info only after every book has its tracking model, so
                    // rows can read it as soon as they are shown.
                    view?.showBookList(books.bookListInfo)
                }
                onComplete { }
                onError {
                    view?.showToast(it.errorMsg!!)
                    view?.showEmpty()
                }
            }
    }
}
